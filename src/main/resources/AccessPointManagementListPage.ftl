<html>
<head>
<meta charset="UTF-8">
<title>Access Points</title>
</head>
<body>
<div id="message"></div>
<button onclick="restart()">Search again</button>
<table id="accessPoints" style="display:none">
<tr><th>Id</th><th>Type</th><th>IP</th><th>Version</th><th>Available version</th><th></th></tr>
<#list list as ap>
<tr>
<td>${ap.id}</td><td>${ap.type!""}</td><td>${ap.ip!""}</td><td>${ap.version!""}</td><td>${ap.availableVersion!""}</td>
<td><#if ap.updating>updating<#elseif ap.needUdpUpdate><button onclick="startAction('rescueAccessPoint', '${ap.id}')">Rescue</button><#else><button onclick="startAction('updateAccessPoint', '${ap.id}')">Update</button></#if></td>
</tr>
</#list>
</table>
<script type="text/javascript">
var sid = new URLSearchParams(window.location.search).get("sid");
var base = "/pages/jpages/hmip/AccessPoint/";

function call(operation, body, onAnswer) {
	var xhr = new XMLHttpRequest();
	xhr.open("POST", base + operation + "?sid=" + encodeURIComponent(sid));
	xhr.onload = function () { onAnswer(xhr.responseText.trim()); };
	xhr.onerror = function () { showMessage("Connection error"); };
	xhr.send(body);
}

function showMessage(text) {
	document.getElementById("message").innerHTML = text;
}

function showList(visible) {
	document.getElementById("accessPoints").style.display = visible ? "" : "none";
}

function reload() {
	window.location.replace(base + "show?sid=" + encodeURIComponent(sid));
}

function restart() {
	call("reset", null, function () { setTimeout(reload, 1000); });
}

function onInitialState() {
	showList(false);
	showMessage("Initializing...");
}

function waitInitDone() {
	call("waitInitDone", null, function () { searchAccessPoints(); });
}

function searchAccessPoints() {
	showList(false);
	showMessage("Searching access points...");
	call("searchAccessPoints", null, function (answer) {
		if (answer === "true") {
			reload();
		} else {
			showMessage("Search failed");
		}
	});
}

function updateUI() {
	onApSearchFinishedState();
}

function onApSearchFinishedState() {
	showMessage(migrationMode ? "Access points to migrate:" : "Access points found:");
	showList(true);
}

function onApSearchFinishedStateNoApToUpdate() {
	showList(false);
	showMessage("No access point to update found.");
}

function startAction(operation, accessPointId) {
	var pwd = window.prompt("Password of access point " + accessPointId);
	if (pwd === null) {
		return;
	}
	call(operation, JSON.stringify({accessPointId: accessPointId, pwd: pwd}), function (answer) {
		var result = JSON.parse(answer);
		if (result.isSuccessful) {
			showMessage("Updating " + accessPointId + "...");
			waitForUpdateCompleted();
		} else {
			showMessage(result.content);
		}
	});
}

function waitForUpdateCompleted() {
	showList(false);
	call("waitForUpdateCompleted", null, function (answer) {
		if (answer === "0") {
			waitForUpdateCompleted();
		} else if (answer === "1") {
			showMessage("Update completed.");
			showList(true);
			reload();
		} else if (answer === "3") {
			showMessage("Rescue completed.");
			searchAccessPoints();
		} else {
			showMessage("Update failed.");
			showList(true);
		}
	});
}
</script>
</body>
</html>
