<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("testSets/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");
}, "FavoriteName", hpqcGadget.favorites("test-set"));</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
