<form id="${id}">
<p>Id (SGTIN): <input type="text" name="accessPointId" value="${accessPointId!""}"></p>
<p>Local key: <input type="text" name="localKey" value="${localKey!""}"></p>
</form>
