// Stand-in for the BIRT Web Viewer's ViewerException (the viewer is served by no registry).
package org.eclipse.birt.report.exception;

@SuppressWarnings("serial")
public class ViewerException extends Exception
{
    public ViewerException(String message)
    {
        super(message);
    }
}
