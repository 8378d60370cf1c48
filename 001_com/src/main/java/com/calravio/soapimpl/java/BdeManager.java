/*
 * Turns a SOAP request into a BDE call and turns that call's result back into a SOAP response.
 * execute checks the license and logs the request, builds an empty response without a header, then
 * hands the request body to BdeBodyProcessor for method, DLL, namespace, style and the BDE
 * element. The inherited implementation runs the call; the element children of its result are
 * copied into the response through toW3cElement, while a ReplyException becomes a SOAP fault whose
 * detail carries the reply's element children. The finished response is logged and returned, and
 * SAAJ or conversion errors become ManagerException with code Server.Parsing.
 */
package com.calravio.soapimpl.java;

import com.garrarix.b3.dom.Element;
import com.garrarix.b3.dom.Node;
import com.garrarix.b3.dom.NodeList;
import com.garrarix.owimpl.fw.log.ILogger;
import com.garrarix.owimpl.fw.log.LoggerFactory;
import com.eibus.xml.util.DOMConverter;
import com.calravio.soap.java.IBdeManager;
import com.calravio.soap.java.ManagerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Package-private; built with a License handed to GenericManager, and execute uses the inherited
 * m_license and m_impl.
 */
class BdeManager extends GenericManager implements IBdeManager
{

	/**
     * logger
     */
    private static final ILogger s_logger = LoggerFactory.createLogger(BdeManager.class);

    private static String LOG_PREFIX = "SOAP: ";
    
	BdeManager(final License license)
    {
        super(license);
    }


    /**
     * execute the request and put the answer in the response.
     *
     * @see com.calravio.soap.java.IBdeManager#execute(javax.xml.soap.SOAPMessage)
     *
     */
	public SOAPMessage execute(final SOAPMessage request) throws ManagerException
	{
        SOAPMessage response = null;
        SOAPBody responseBody;
        SOAPBody reqBody;
        try
        {
            // Runs before the request is logged or parsed.
            m_license.checkLicense();

            // Log the incoming SOAP message
            try
            {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                request.writeTo(out);
                // A failed write is only logged and does not stop the request; only IOException is
                // caught here, so a SOAPException from writeTo reaches the outer catch.
                s_logger.flowBytes(out.toByteArray());
            }
            catch (final IOException e)
            {
                s_logger.errorMessage("Could not log incoming SOAP message");
                s_logger.errorException(e);
            }

            /*
             * Create output message
             */
            response = SOAPUtil.createSoapMessage();
            final SOAPPart part = response.getSOAPPart();
            final SOAPEnvelope resEnv = part.getEnvelope();
            final SOAPHeader resHead = resEnv.getHeader();
            // The response is sent without a SOAP Header element; only its Body is filled in
            // below.
            resHead.detachNode();
            responseBody = resEnv.getBody();

            /*
             * Parse incoming message
             */
            // We get the <Body/> section of the soap request
            final SOAPPart soapPart = request.getSOAPPart();
            final SOAPEnvelope reqEnv = soapPart.getEnvelope();
            reqEnv.getHeader();
            reqBody = reqEnv.getBody();
        }
        catch (final SOAPException e)
        {
            // Any SAAJ failure while building the response or reading the request ends here, so
            // reqBody and responseBody are always set once execution passes this block.
            throw new ManagerException("Server.Parsing", "While analysing the SOAP request", e, false);
        }

        // The processor supplies all request details up front; the namespace is reused for the
        // result, the style 2 wrapper and the fault detail names.
        final BdeBodyProcessor processor = new BdeBodyProcessor(reqBody);
        /*
         * Process request
         */
        final String methodName = processor.getMethodName();
        final String dllName = processor.getDLLName();
        final String namespace = processor.getNamespace();
        final int style = processor.getStyle();
        final Element bdeElement = processor.getBdeElement();

        Element bdeResult = null;

        s_logger.message(LOG_PREFIX + "Executing Request.");

        /*
         * Execute request
         */
        try
        {
            // A ReplyException from this call skips the rest of the result branch, and the fault
            // branch below fills the body instead.
            bdeResult = m_impl.doBdeCall(dllName, methodName, bdeElement);
            final String result = bdeResult.getTagName();
            SOAPElement resultElement;
            try
            {
                // style 2: wrap the result in a <methodName>Response element
                if (style == 2)
                {
                    final SOAPElement methodElement = responseBody.addBodyElement(SOAPUtil.createName(methodName + "Response", namespace));
                    resultElement = methodElement.addChildElement(SOAPUtil.createName(result, namespace));
                }
                else
                {
                    resultElement = responseBody.addBodyElement(SOAPUtil.createName(result, namespace));
                }
            }
            catch (final SOAPException e)
            {
                throw new ManagerException("Server.Parsing", "While processing BDE response", e, true);
            }

            // Add all the child elements
            final NodeList children = bdeResult.getChildNodes();
            final int length = children.getLength();
            for (int i = 0; i < length; i++)
            {
                final Node node = children.item(i);
                // node type 1: element node
                if (node.getNodeType() == 1)
                {
                    final Element indNode = (Element)node;
                    // Children are appended in source order, so the response keeps the BDE
                    // result's ordering.
                    resultElement.appendChild(toW3cElement(indNode, resultElement));
                }
            }
        }
        catch (final ReplyException e)
        {
            try
            {
                final Element reply = e.getReply();
                // Set the faultCode to Server.Bde
                final SOAPFault fault = responseBody.addFault(SOAPUtil.fcServerBde(), "BDE request generated an error; see the Detail element");
                fault.setFaultActor(processor.getNamespace());
                Detail detail = fault.getDetail();
                // addFault may return a fault without a Detail, so one is added before the entry
                // is attached.
                if (detail == null)
                {
                    detail = fault.addDetail();
                }
                // The entry is named after the reply's root tag, and its element children are
                // copied into it the same way as for a normal result.
                final DetailEntry detailEntry = detail.addDetailEntry(SOAPUtil.createName(reply.getTagName(), namespace));
                // Add all the child elements
                final NodeList children = reply.getChildNodes();
                final int length = children.getLength();
                for (int i = 0; i < length; i++)
                {
                    final Node node = children.item(i);
                    // node type 1: element node
                    if (node.getNodeType() == 1)
                    {
                        final Element indNode = (Element)node;
                        detailEntry.appendChild(toW3cElement(indNode, detailEntry));
                    }
                }

            }
            catch (final SOAPException e1)
            {
                throw new ManagerException("Server.Parsing", "While processing a BDE error", e1, true);
            }
        }

        // Log the response SOAP message
        try
        {
            // Any Exception is caught here, including an unsupported charset name, so a logging
            // failure never stops the response from being returned.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.writeTo(out);
            s_logger.flowMessage(LOG_PREFIX + "Response SOAP Message: \n" + out.toString("UTF8"));
        }
        catch (final Exception e)
        {
            s_logger.errorMessage("Could not log SOAP response message");
            s_logger.errorException(e);
        }

        s_logger.flowMessage(LOG_PREFIX + "Returning the SOAP response!");

        // Holds either the copied result or the fault built above.
        return response;
    }


    /**
     * copy the contents of the given element to the indicated element
     *
     * @return the newly created element
     */
   private org.w3c.dom.Element toW3cElement(final Element el, final org.w3c.dom.Element resultElement) throws ManagerException
    {
        final DOMConverter conv = new DOMConverter( null );
        try
        {
            // Any failure, checked or unchecked, is rethrown as a Server.Parsing ManagerException,
            // so result and fault copying report conversion problems the same way.
            return conv.owElementToW3cElement( el, resultElement );
        }
        catch (final Exception e)
        {
            throw new ManagerException("Server.Parsing", e, true);
        }
    }
	
}
