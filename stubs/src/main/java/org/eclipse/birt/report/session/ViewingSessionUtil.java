// Stand-in for the BIRT Web Viewer's ViewingSessionUtil (the viewer is served by no registry): a viewing session
// is an id kept in the HTTP session.
package org.eclipse.birt.report.session;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.birt.report.exception.ViewerException;

public class ViewingSessionUtil
{
    private static final String ATTRIBUTE = "birt.viewingSession";

    public static String getSession(HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(ATTRIBUTE);
    }

    public static String createSession(HttpServletRequest request) throws ViewerException
    {
        String id = UUID.randomUUID().toString();
        request.getSession(true).setAttribute(ATTRIBUTE, id);
        return id;
    }
}
