<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>OAuth consumers and friends</h1>
<h2>OAuth consumers (applications that call this adapter)</h2>
<div class="section" id="consumers"></div>
<h2>Friends (servers this adapter calls)</h2>
<div class="section" id="friends"></div>
<h2>Add a friend</h2>
<form id="friend" class="section">
<table class="fields">
<tr><th>Name</th><td><input name="name" required></td></tr>
<tr><th>Root services URL</th><td><input name="rootservices" size="60" required></td></tr>
<tr><th>Remote user (for a two-way friend)</th><td><input name="username"></td></tr>
<tr><th>Password</th><td><input name="password" type="password"></td></tr>
</table>
<button>Add friend</button>
</form>
<p class="section" id="approval"></p>
<script src="${ctx}/scripts/hpqc/consumers.js"></script>
<script>
var oauth = "${ctx}/rest/oauth/consumers/", disc = "${it.servicesBaseUrl}discovery/";
function consumers() {
	hpqcConsumers("consumers", oauth);
}
function friends() {
	hpqc.get(disc + "friends", function (d) {
		var el = document.getElementById("friends"), items = Array.isArray(d) ? d : [];
		for (var k in d) {
			if (Array.isArray(d[k])) {
				items = items.concat(d[k]);
			}
		}
		el.innerHTML = items.length ? "" : "<i>None</i>";
		items.forEach(function (f) {
			var p = document.createElement("div");
			p.textContent = hpqc.find(f, "title") + " (" + hpqc.find(f, "rootServices") + ") ";
			var del = document.createElement("button");
			del.textContent = "Delete";
			del.onclick = function () { hpqc.request("DELETE", disc + "friends/" + encodeURIComponent(hpqc.find(f, "oauthConsumerKey")), null, null, friends); };
			p.appendChild(del);
			el.appendChild(p);
		});
	});
}
document.getElementById("friend").onsubmit = function (e) {
	e.preventDefault();
	var f = e.target;
	function done(r) {
		var a = document.getElementById("approval");
		a.innerHTML = "";
		if (r && r.approvalURL) {
			a.innerHTML = "Approve the key on the friend: <a target='_blank'></a>";
			a.lastChild.href = a.lastChild.textContent = r.approvalURL;
		}
		friends();
	}
	if (f.username.value) {
		hpqc.post(disc + "createForwardAndReverseFriend", { friendname: f.elements["name"].value, rootservices: f.rootservices.value, username: f.username.value, password: f.password.value }, done);
	} else {
		hpqc.post(disc + "createFriend", { name: f.elements["name"].value, rootservices: f.rootservices.value }, done);
	}
};
consumers();
friends();
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
