<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.list("defects/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
