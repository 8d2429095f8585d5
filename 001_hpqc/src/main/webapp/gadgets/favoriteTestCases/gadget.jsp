<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("testCases/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");
}, "FavoriteName", hpqcGadget.favorites("test"));</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
