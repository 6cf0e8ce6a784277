<form id="${id}">
<p>Id: ${accessPointId!""}<input type="hidden" name="accessPointId" value="${accessPointId!""}"></p>
<p>Name: <input type="text" name="accessPointName" value="${accessPointName!""}"></p>
<p>Type: <input type="text" name="accessPointType" value="${accessPointType!""}"></p>
</form>
