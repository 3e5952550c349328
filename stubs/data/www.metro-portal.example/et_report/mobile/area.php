<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>最新通報</title></head>
<body><h1>最新通報</h1></body></html>
