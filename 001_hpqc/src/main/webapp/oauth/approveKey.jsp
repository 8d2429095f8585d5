<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="content" class="section">
<p>Allow this consumer to access <b><c:out value="${applicationName}"/></b>?</p>
<form id="approve">
<table class="fields">
<tr><th>Name</th><td><input id="name" value="<c:out value='${consumerName}'/>" required autofocus></td></tr>
<tr><th>Key</th><td id="key"><c:out value="${consumerKey}"/></td></tr>
<tr><td colspan="2"><label><input type="checkbox" id="trusted" ${trusted ? 'checked' : ''}> Trusted</label></td></tr>
</table>
<button>Allow</button> <button type="button" id="deny">Deny</button>
</form>
</div>
<script>
var url = "${ctx}/rest/oauth/consumers/" + encodeURIComponent(document.getElementById("key").textContent), content = document.getElementById("content");
document.getElementById("approve").onsubmit = function (e) {
	e.preventDefault();
	hpqc.post(url, { provisional: "false", name: document.getElementById("name").value, trusted: String(document.getElementById("trusted").checked) },
		function () { content.textContent = "You have approved the consumer. Close the browser window to continue."; });
};
document.getElementById("deny").onclick = function () {
	hpqc.request("DELETE", url, null, null, function () { content.textContent = "You have rejected the consumer. Close the browser window to continue."; });
};
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
