<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Create a test case</h1>
<form id="create" class="section">
<input type="hidden" name="parent-id">
<table class="fields">
<tr><th>Title</th><td><input name="title" size="50" required></td></tr>
<tr><th>Description</th><td><textarea name="description" rows="4" cols="50"></textarea></td></tr>
<tr><th>Subject</th><td><input name="subject" size="50"></td></tr>
<c:forEach var="cf" items="${it.customFields}">
<tr><th><c:out value="${cf.title}"/></th><td><input name="<c:out value='${cf.fieldType}'/>" value="<c:out value='${cf.defaultValue}'/>"></td></tr>
</c:forEach>
</table>
<button>Create</button> <button type="button" id="cancel">Cancel</button>
</form>
<%@ include file="/WEB-INF/jspf/creator.jspf" %>
<script>hpqcCreator(hpqc.project + "testPlans/folders", hpqc.project + "testPlans/", hpqc.project + "testCases");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
