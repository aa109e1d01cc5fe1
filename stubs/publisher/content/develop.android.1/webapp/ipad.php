<!DOCTYPE html>
<html>
<head>
<script>
var subPath = '';
var pSetup = '';
var androidServerName = '';
var androidApplicationVersion = '';
var androidVersion = '';
var machineId = '';
var online = 0;
var network = 0;
var width = 0;
var height = 0;
var orientation = 0;
var isAndroidTablet = 0;
var screenDensity = 0;
var screenSize = 0;
</script>
</head>
<body>BrasaVia</body>
</html>
