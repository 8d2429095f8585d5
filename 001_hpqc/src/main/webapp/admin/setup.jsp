<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Adapter setup</h1>
<c:if test="${initialSetup == 'true'}"><p class="section">The adapter is not configured yet. Enter the HP ALM server, connect with an HP ALM user (who becomes an administrator) and save.</p></c:if>
<form id="setup" class="section">
<table class="fields">
<tr><th><label for="publicURI">Public URI of the adapter</label></th><td><input id="publicURI" name="publicURI" size="60" value="<c:out value='${it.publicURI}'/>"></td></tr>
<tr><th><label for="hpURL">HP ALM server URL</label></th><td><input id="hpURL" name="hpURL" size="60" value="<c:out value='${it.hpServerURL}'/>"> <button type="button" id="validate">Validate</button></td></tr>
<tr><th><label for="id">HP ALM user</label></th><td><input id="id" name="id"></td></tr>
<tr><th><label for="password">Password</label></th><td><input id="password" name="password" type="password"> <button type="button" id="connect">Connect</button></td></tr>
<tr><th><label for="admins">Administrators (separated by ;)</label></th><td><input id="admins" name="admins" size="60" value="<c:out value='${it.admins}'/>"></td></tr>
</table>
<button>Save</button>
</form>
<p class="section"><a href="${it.servicesBaseUrl}setup/consumers">OAuth consumers and friends</a></p>
<script>
var f = document.getElementById("setup"), user = document.getElementById("id");
document.getElementById("validate").onclick = function () {
	hpqc.post("${it.servicesBaseUrl}setup/validateHpURL", { hpURL: f.hpURL.value }, function () { hpqc.message("The HP ALM server URL is valid."); });
};
document.getElementById("connect").onclick = function () {
	hpqc.post("${it.servicesBaseUrl}setup/connect", { hpURL: f.hpURL.value, id: user.value, password: f.password.value }, function () {
		if (f.admins.value.split(";").indexOf(user.value) < 0) {
			f.admins.value = f.admins.value ? f.admins.value + ";" + user.value : user.value;
		}
		hpqc.message("Connected to HP ALM as " + user.value + ".");
	});
};
f.onsubmit = function (e) {
	e.preventDefault();
	hpqc.post("${it.servicesBaseUrl}setup/save", { publicURI: f.publicURI.value, hpURL: f.hpURL.value, admins: f.admins.value }, function () { hpqc.message("Saved."); });
};
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
