<form id="${id}">
<p>Delete access point ${accessPointId!""}?<input type="hidden" name="accessPointId" value="${accessPointId!""}"></p>
</form>
