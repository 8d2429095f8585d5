<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Create a test plan</h1>
<form id="create" class="section">
<input type="hidden" name="parent-id">
<table class="fields">
<tr><th>Title</th><td><input name="title" size="50" required></td></tr>
<tr><th>Description</th><td><textarea name="description" rows="4" cols="50"></textarea></td></tr>
</table>
<button>Create</button> <button type="button" id="cancel">Cancel</button>
</form>
<%@ include file="/WEB-INF/jspf/creator.jspf" %>
<script>hpqcCreator(hpqc.project + "testPlans/folders", hpqc.project + "testPlans/", hpqc.project + "testPlans");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
