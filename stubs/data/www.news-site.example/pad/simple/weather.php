<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>氣象資訊</title></head>
<body><h1>氣象資訊</h1></body></html>
