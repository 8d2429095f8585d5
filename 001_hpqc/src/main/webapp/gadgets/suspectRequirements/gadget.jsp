<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("requirementCollections/" + encodeURIComponent(hpqcGadget.pref("requirementFolder")) + "/internal/suspectRequirementsGadget", null);
}, "requirementFolder", hpqcGadget.requirementFolders);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
