<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="dialog" class="section"></div>
<script>
var project = "${it.projectBaseUrl}/", testCase = "${it.testCaseURI}";
hpqc.get(project + "projectAssociations?type=validates", function (a) {
	var services = hpqc.find(a, "services");
	if (!services) {
		hpqc.message("This project has no associated requirements management project.");
		return;
	}
	hpqc.get("${it.dialogURL}?services=" + encodeURIComponent(services), function (d) { hpqc.frame("dialog", d); });
});
hpqc.listen(function (results) {
	if (!results.length) {
		window.close();
		return;
	}
	hpqc.post(project + "rm/requirement/addBacklinks", { testCase: testCase, requirements: JSON.stringify(results) }, function () {
		hpqc.message("Links added.");
		if (window.opener) {
			window.close();
		}
	});
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
