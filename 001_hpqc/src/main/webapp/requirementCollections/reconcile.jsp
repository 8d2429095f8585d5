<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.requirementFolder}"/>
<p class="section">Requirements of the remote collection. Reconciling one creates or updates its copy in <a href="${r.about}"><c:out value="${r.title}"/></a>.</p>
<c:forEach var="u" items="${r.uses}">
<h2><a href="${u}"><c:out value="${u}"/></a></h2>
<div class="section reconcile" data-collection="<c:out value='${u}'/>"></div>
</c:forEach>
<script>
var uri = "${r.about}";
Array.prototype.forEach.call(document.querySelectorAll(".reconcile"), function (el) {
	hpqc.get(uri + "/reconcile/requirements?requirementCollection=" + encodeURIComponent(el.getAttribute("data-collection")), function (list) {
		el.innerHTML = list.length ? "" : "<i>None</i>";
		list.forEach(function (req) {
			var d = document.createElement("div"), a = document.createElement("a"), b = document.createElement("button");
			a.href = req.uri;
			a.target = "_blank";
			a.textContent = req.label;
			b.textContent = "Reconcile";
			b.onclick = function () {
				hpqc.post(uri + "/reconcileRequirement", { requirement: req.uri }, function () { b.disabled = true; b.textContent = "Done"; });
			};
			d.appendChild(a);
			d.appendChild(document.createTextNode(" " + (req.status || "") + " " + (req.references || []).length + " local copies "));
			d.appendChild(b);
			el.appendChild(d);
		});
	});
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
