<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>看盤室</title></head>
<body><h1>看盤室</h1></body></html>
