<table id="${id}">
<tr><th>Id</th><th>Type</th><th>IP</th><th></th></tr>
<#list list as ap>
<tr><td>${ap.id}</td><td>${ap.type!""}</td><td>${ap.ip!""}</td><td><input type="checkbox" name="add" value="${ap.id}"></td></tr>
</#list>
</table>
