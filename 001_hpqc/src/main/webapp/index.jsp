<% response.sendRedirect(request.getContextPath() + "/rest/domains"); %>
