<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.list("requirementCollections/" + encodeURIComponent(hpqcGadget.pref("requirementFolder")) + "/internal/suspectRequirementsGadget", null);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
