<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.list("requirements/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
