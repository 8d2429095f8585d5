<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("requirements/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");
}, "FavoriteName", hpqcGadget.favorites("requirement"));</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
