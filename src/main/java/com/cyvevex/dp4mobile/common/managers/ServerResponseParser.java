/*
 * Turns server XML replies and scanned QR or bar code text into flat tables keyed by upper-case
 * names. parseResponse reads the root element name and hands the parser to one of two readers:
 * parseDp4MobileResponse for a DP4Mobile root, which reads attributes of the root and of its first
 * child, or parseStatusElements for a registration or activation root, which reads the text of
 * child elements. parseQrCode can first convert the scanned text, then either walks the children
 * of a QRCode element or stores bare bar code text under DTF1. Parse failures surface as
 * CodedException with configured text: CouldNotParseHTTPResponse for replies, ImageInvalid for
 * scans. Tags or attributes not listed add no key.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.richtext.StyledText;
import com.cyvevex.dp4mobile.common.richtext.TextRun;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServerResponseParser {
    /**
     * Returns whatever table the chosen reader built. A null response fails on getBytes and, like
     * any other exception that is not a CodedException, is rethrown as CouldNotParseHTTPResponse
     * with the cause attached.
     */
    public static Hashtable<String, Object> parseResponse(final String response) throws CodedException {
        Hashtable<String, Object> returnTable = new Hashtable<String, Object>();
        InputStream is = null;
        try {
            XmlPullParser parser = android.util.Xml.newPullParser();
            is = new ByteArrayInputStream(response.getBytes());
            parser.setInput(is, "UTF-8");

            // nextTag skips leading whitespace and stops on the root start tag, so for a reply
            // beginning with <DP4Mobile retCode="0"> getName returns "DP4Mobile" and the parser
            // still sits on that tag for the reader.
            parser.nextTag();
            String root = parser.getName();
            // Root names are matched case-sensitively, so a root spelled dp4mobile falls through
            // to the error branch.
            if (root.equals("DP4Mobile")) {
                returnTable = parseDp4MobileResponse(parser);
            } else if (root.equals("registration") || root.equals("activation")) {
                returnTable = parseStatusElements(parser);
            } else {
                throw new CodedException("CouldNotParseHTTPResponse", ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText());
            }
        } catch (CodedException ce) {
            // Rethrown unchanged so the general catch below does not wrap a coded error a second
            // time.
            throw ce;
        } catch (Exception e) {
            // Malformed XML, an IOException or a null response all end here as the same coded
            // error, with the original exception kept as cause.
            throw new CodedException("CouldNotParseHTTPResponse", ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText(), e);
        } finally {
            // The stream is null when the failure came before it was created; a close failure is
            // swallowed so it cannot replace the result or the exception already in flight.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        return returnTable;
    }

    /**
     * Returns the fields found in a scan, all as strings. Only qrCodeEncoding 1 triggers the
     * StringUtils.hexToBytes conversion; any other value uses the text as given. isQR decides
     * whether non-XML content is an error (true) or bar code data (false): a bar code read as
     * 12345 with isQR false yields {DTF1=12345}.
     */
    public static Hashtable<String, String> parseQrCode(String qrCode, int qrCodeEncoding, ActivationBase activationConfig, boolean isQR) throws CodedException  {
        Hashtable<String, String> returnTable = new Hashtable<String, String>();
        InputStream is = null;
        try {
            if (qrCode == null) {
                throw new CodedException("ImageInvalid", activationConfig.getMessage("ImageInvalid").getLabel());
            }

            //First decode the message if it is encoded
            String decodedQR = qrCode;
            if (qrCodeEncoding == 1) {
                // The converted bytes are rebuilt into a String with the platform default charset.
                decodedQR = new String(com.cyvevex.digipass.sdk.utils.utilities.StringUtils.hexToBytes(qrCode));
            }

            // Content is treated as XML only when its very first character is '<'; text with
            // leading whitespace goes to the non-XML branch.
            if ( decodedQR.startsWith("<")) {
                //Get the XML Document that have been scanned
                is = new ByteArrayInputStream(decodedQR.getBytes());
                XmlPullParser parser = android.util.Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                parser.nextTag();
                String component = parser.getName();

                //Catch all interesting elements
                if (component.equals("QRCode")) {
                    // The reset keeps the loop from stopping at once on the opening QRCode name.
                    // The loop then runs until parser.getName() returns "QRCode" again.
                    component = "";
                    //Read each interesting elements
                    while (!component.equals("QRCode")) {
                        // After nextText the parser sits on the child's end tag, so this nextTag
                        // reaches the next child's start tag or the closing QRCode tag, which ends
                        // the loop.
                        parser.nextTag();
                        component = parser.getName();
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            // nextText accepts only a text-only element and leaves the parser on
                            // its end tag; a child with nested elements throws and the scan is
                            // reported as ImageInvalid. Trimming turns <SN> 123 </SN> into "123";
                            // an empty element gives "".
                            String value = parser.nextText().trim();
                            // Thirteen tag names are kept, each under its own name; a repeated tag
                            // replaces the earlier value in the table.
                            if ("SN".equals(component)) {
                                returnTable.put("SN", value);
                            } else if ("AC".equals(component)) {
                                returnTable.put("AC", value);
                            } else if ("ERC".equals(component)) {
                                returnTable.put("ERC", value);
                            } else if ("USERID".equals(component)) {
                                returnTable.put("USERID", value);
                            } else if ("CHALLENGE".equals(component)) {
                                returnTable.put("CHALLENGE", value);
                            } else if ("DTF1".equals(component)) {
                                returnTable.put("DTF1", value);
                            } else if ("DTF2".equals(component)) {
                                returnTable.put("DTF2", value);
                            } else if ("DTF3".equals(component)) {
                                returnTable.put("DTF3", value);
                            } else if ("DTF4".equals(component)) {
                                returnTable.put("DTF4", value);
                            } else if ("DTF5".equals(component)) {
                                returnTable.put("DTF5", value);
                            } else if ("DTF6".equals(component)) {
                                returnTable.put("DTF6", value);
                            } else if ("DTF7".equals(component)) {
                                returnTable.put("DTF7", value);
                            } else if ("DTF8".equals(component)) {
                                returnTable.put("DTF8", value);
                            }
                        }
                    }
                } else {
                    // A well-formed XML scan with any root other than QRCode is rejected as well.
                    throw new CodedException("ImageInvalid", activationConfig.getMessage("ImageInvalid").getLabel());
                }
            } else {
                if (isQR) {
                    //no xml found for QR, that's an error
                    throw new CodedException("ImageInvalid", activationConfig.getMessage("ImageInvalid").getLabel());
                } else {
                    //bar code content is taken as the first data field
                    returnTable.put("DTF1", decodedQR);
                    is = null;
                }
            }
        } catch (CodedException ce) {
            throw ce;
        } catch (Exception e) {
            // Any other exception, such as malformed XML in the scan, becomes ImageInvalid with
            // the cause attached.
            throw new CodedException("ImageInvalid", activationConfig.getMessage("ImageInvalid").getLabel(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        return returnTable;
    }

    /**
     * Stores the text of known child elements, e.g. <code>0</code> becomes RETCODE=0. Several keys
     * match those filled by the Activation element in parseDp4MobileResponse (XFAD, XERC,
     * CHALLENGE, SERVER_PUBLIC_KEY, NONCE, INITIAL_VECTOR), so callers read both reply forms
     * alike. Unlike parseQrCode, values are not trimmed.
     */
    private static Hashtable<String, Object> parseStatusElements(XmlPullParser parser) throws IOException, XmlPullParserException {
        Hashtable<String, Object> returnTable = new Hashtable<String, Object>();
        String component = "";
        String value = "";

        // The loop ends on the first tag named registration or activation after the root start
        // tag, which is the root's end tag for a flat reply.
        while (!component.equals("registration") && !component.equals("activation")) {
            parser.nextTag();
            component = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // A child holding nested elements makes nextText throw, which parseResponse
                // reports as CouldNotParseHTTPResponse.
                value = parser.nextText();
                if ("code".equals(component)) {
                    returnTable.put("RETCODE", value);
                } else if ("message".equals(component)) {
                    returnTable.put("MESSAGE", value);
                } else if ("challenge".equals(component)) {
                    returnTable.put("CHALLENGE", value);
                } else if ("xfad".equals(component)) {
                    returnTable.put("XFAD", value);
                } else if ("xerc".equals(component)) {
                    returnTable.put("XERC", value);
                }  else if ("servertime".equals(component)) {
                    returnTable.put("SERVERTIME", value);
                }  else if ("serverpublickey".equals(component)) {
                    returnTable.put("SERVER_PUBLIC_KEY", value);
                } else if ("nonces".equals(component)) {
                    returnTable.put("NONCE", value);
                } else if ("initial_vector".equals(component)) {
                    returnTable.put("INITIAL_VECTOR", value);
                }
            }
        }

        return returnTable;
    }

    /**
     * Root attributes are read first, while the parser is still on the root element. Only the
     * first child is inspected, and only when parser.getEventType() reports a start tag. Otherwise the table
     * holds just the root attributes.
     */
    private static Hashtable<String, Object> parseDp4MobileResponse(XmlPullParser parser) throws CodedException, IOException, XmlPullParserException {
        Hashtable<String, Object> returnTable = new Hashtable<String, Object>();
        String component = "";
        String attributeName = "";
        String attributeValue = "";

        for (int i = 0 ; i < parser.getAttributeCount(); i++) {
            attributeName = parser.getAttributeName(i);
            attributeValue = parser.getAttributeValue(i);
            if ("retCode".equals(attributeName)) {
                returnTable.put("RETCODE", attributeValue);
            } else if ("message".equals(attributeName)) {
                returnTable.put("MESSAGE", attributeValue);
            } else if ("serverTime".equals(attributeName)) {
                returnTable.put("SERVERTIME", attributeValue);
            } else if ("confirmationCode".equals(attributeName)) {
                returnTable.put("CONFIRMATIONCODE", attributeValue);
            } else if ("updateApplication".equals(attributeName)) {
                returnTable.put("UPDATE_APPLICATION", attributeValue);
            }
        }
        // For <DP4Mobile retCode="0"/> this lands on the root end tag, so the START_TAG test fails
        // and the table holds only RETCODE.
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG){
            component = parser.getName();
            // Only PendingTransactions reads past its own start tag; the other child types
            // contribute just their attributes.
            if (component.equals("LicenseActivation")){
                for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                    attributeName = parser.getAttributeName(i);
                    attributeValue = parser.getAttributeValue(i);
                    if ("encryptedLicenseActivationMessage".equals(attributeName)) {
                        returnTable.put("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE", attributeValue);
                    } else if ("licenseActivationMessageIV".equals(attributeName)) {
                        returnTable.put("LICENSE_ACTIVATION_MESSAGE_IV", attributeValue);
                    }  else if ("encryptedServerPublicKey".equals(attributeName)) {
                        returnTable.put("ENCRYPTED_SERVER_PUBLIC_KEY", attributeValue);
                    } else if ("encryptedNonces".equals(attributeName)) {
                        returnTable.put("ENCRYPTED_NONCES", attributeValue);
                    } else if ("generateSessionKeyIV".equals(attributeName)) {
                        returnTable.put("GENERATE_SESSION_KEY_IV", attributeValue);
                    } else if ("userId".equals(attributeName)) {
                        returnTable.put("USERID", attributeValue);
                    }
                }
            } else if (component.equals("InstanceActivation")) {
                for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                    attributeName = parser.getAttributeName(i);
                    attributeValue = parser.getAttributeValue(i);
                    if ("instanceActivationMessage".equals(attributeName)) {
                        returnTable.put("INSTANCE_ACTIVATION_MESSAGE", attributeValue);
                    } else if ("challenge".equals(attributeName)) {
                        returnTable.put("CHALLENGE", attributeValue);
                    } else if ("userId".equals(attributeName)) {
                        returnTable.put("USERID", attributeValue);
                    }
                }
            } else if (component.equals("Activation")) {
                for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                    attributeName = parser.getAttributeName(i);
                    attributeValue = parser.getAttributeValue(i);
                    if ("xfad".equals(attributeName)) {
                        returnTable.put("XFAD", attributeValue);
                    } else if ("xerc".equals(attributeName)) {
                        returnTable.put("XERC", attributeValue);
                    } else if ("challenge".equals(attributeName)) {
                        returnTable.put("CHALLENGE", attributeValue);
                    } else if ("userId".equals(attributeName)) {
                        returnTable.put("USERID", attributeValue);
                    } else if ("serverPublicKey".equals(attributeName)) {
                        returnTable.put("SERVER_PUBLIC_KEY", attributeValue);
                    } else if ("nonces".equals(attributeName)) {
                        returnTable.put("NONCE", attributeValue);
                    } else if ("initialVector".equals(attributeName)) {
                        returnTable.put("INITIAL_VECTOR", attributeValue);
                    }
                }
            } else if (component.equals("IVRParameters")) {
                for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                    attributeName = parser.getAttributeName(i);
                    attributeValue = parser.getAttributeValue(i);
                    if ("postd".equals(attributeName)) {
                        returnTable.put("IVRPOSTD", attributeValue);
                    } else if ("pause".equals(attributeName)) {
                        returnTable.put("IVRPAUSE", attributeValue);
                    } else if ("enabled".equals(attributeName)) {
                        returnTable.put("IVRENABLED", attributeValue);
                    }
                }
            } else if (component.equals("PendingTransactions")) {
                // Each child start tag becomes one StyledText: identifier as label, URL-decoded
                // name as hint, URL-decoded secureChannelMessage as footer, and each nested
                // element as a TextRun. An empty <PendingTransactions/> still stores an empty
                // list.
                List<StyledText> transactionList = new ArrayList<StyledText>();
                String transactionComponent = "";
                while (!transactionComponent.equals("PendingTransactions")) {
                    parser.nextTag();
                    transactionComponent = parser.getName();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        StyledText transaction = new StyledText();
                        for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                            attributeName = parser.getAttributeName(i);
                            attributeValue = parser.getAttributeValue(i);
                            if ("identifier".equals(attributeName)) {
                                transaction.setLabel(attributeValue);
                            } else if ("name".equals(attributeName)) {
                                transaction.setHint(TextUtils2.urlDecode(attributeValue));
                            } else if ("secureChannelMessage".equals(attributeName)) {
                                transaction.setFooter(TextUtils2.urlDecode(attributeValue));
                            }
                        }
                        List<TextRun> runs = new ArrayList<TextRun>();
                        String runComponent = "";
                        // Run elements' end tags fail the START_TAG test and are passed over; the
                        // loop stops only on the Transaction end tag, so the outer nextTag then
                        // reaches the next transaction or the closing PendingTransactions tag.
                        while (!runComponent.equals("Transaction")) {
                            parser.nextTag();
                            runComponent = parser.getName();
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                TextRun run = new TextRun();
                                for (int i = 0 ; i < parser.getAttributeCount(); i++) {
                                    attributeName = parser.getAttributeName(i);
                                    attributeValue = parser.getAttributeValue(i);
                                    // A flag is true only for the exact text "true"; "TRUE" or "1"
                                    // give false.
                                    boolean boolValue = "true".equals(attributeValue);
                                    if ("value".equals(attributeName)) {
                                        run.setText(TextUtils2.urlDecode(attributeValue));
                                    } else if ("dtfIndex".equals(attributeName)) {
                                        // A non-numeric dtfIndex throws NumberFormatException,
                                        // which parseResponse turns into
                                        // CouldNotParseHTTPResponse.
                                        run.setIndex(Integer.parseInt(attributeValue));
                                    } else if ("hidden".equals(attributeName)) {
                                        run.setHidden(boolValue);
                                    } else if ("align".equals(attributeName)) {
                                        // align is recorded through setSize: left gives 4, right
                                        // 8, center 1; any other value leaves the size as it was.
                                        if ("left".equals(attributeValue)) {
                                            run.setSize(4);
                                        } else if ("right".equals(attributeValue)) {
                                            run.setSize(8);
                                        } else if ("center".equals(attributeValue)) {
                                            run.setSize(1);
                                        }
                                    } else if ("bold".equals(attributeName)) {
                                        run.setBold(boolValue);
                                    } else if ("italic".equals(attributeName)) {
                                        run.setItalic(boolValue);
                                    }
                                }
                                runs.add(run);
                            }
                        }

                        transaction.setRuns(runs);
                        transactionList.add(transaction);
                    }
                }

                // The list is the only non-String value put into the table, so callers must cast
                // by key.
                returnTable.put("TRANSACTIONLIST", transactionList);
            } else {
                // An unknown first child fails the whole reply and the root attributes already
                // read are discarded.
                throw new CodedException("CouldNotParseHTTPResponse", ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText());
            }
        }

        return returnTable;
    }

}
