<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://cj.com/xhtml" prefix="x" %>
<%
    // sample.html stands in for a video page; any other page can be tried with ?url=...
    String url = request.getParameter ("url");
    if (url == null)
        url = "http://localhost:" + request.getLocalPort () + request.getContextPath () + "/sample.html";
    String movie = request.getParameter ("movie");
    if (movie == null)
        movie = "http://www.youtube.com/v/sample01";
%>
<html>
<body>
<x:youTube><%= movie %></x:youTube>
<x:youTube width="640px" height="480px"><%= movie %></x:youTube>
<x:youTubeVideo id="video"><%= url %></x:youTubeVideo>
<p id="variable"><%= video %></p>
<p id="written"><x:youTubeVideo><%= url %></x:youTubeVideo></p>
</body>
</html>
