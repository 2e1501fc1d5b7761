<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="mellevex.imsession.IMSession,mellevex.layout.macro.input.TypeAheadInputMacro" %><%
TypeAheadInputMacro.handleJspCall(new IMSession(request, out));
%>
