<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("defects/internal/favoriteNames/" + encodeURIComponent(hpqcGadget.pref("FavoriteName")), "pageSize");
}, "FavoriteName", hpqcGadget.favorites("defect"));</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
