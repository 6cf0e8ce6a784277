<table id="${id}">
<tr><th>Id</th><th>Type</th><th>IP</th><th>Version</th></tr>
<#list list as ap>
<tr><td>${ap.id}</td><td>${ap.type!""}</td><td>${ap.ip!""}</td><td>${ap.version!""}</td></tr>
</#list>
</table>
