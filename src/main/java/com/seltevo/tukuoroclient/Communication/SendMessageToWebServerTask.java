/*
 * Runs one SOAP call off the main thread and hands the outcome to a handler. doInBackground builds
 * a request from the first SoapyObject, either from its value map or through fillRequest, and Send
 * posts it over HTTP and wraps an object or primitive response in a SendResult. An SSL failure is
 * retried once, and any other failure, or a second SSL failure, becomes a failed SendResult rather
 * than being thrown. onPostExecute passes that result to the handler given at construction.
 */
package com.seltevo.tukuoroclient.Communication;

import android.os.AsyncTask;

import com.seltevo.common.TukuLogger;

import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendMessageToWebServerTask extends AsyncTask<SoapyObject,Void,SendResult> {
    /**
     * Called from onPostExecute, which AsyncTask runs on the main thread, so implementations may
     * touch the UI.
     */
    public interface SendToServerResultHandler {
        void HandleResult(SendResult result);
    }

    private final TukuLogger logger = new TukuLogger(this);
    private final SendToServerResultHandler mResultsHandler;
    private String mUrl;

    public SendMessageToWebServerTask(String url, SendToServerResultHandler resultHandler) {
        mUrl = url;
        mResultsHandler = resultHandler;
    }

    @Override
    protected SendResult doInBackground(SoapyObject... args) {

        SoapyObject arg = args[0];

        logger.debug("calling %s...", arg.getSoapMethodName());
        SoapObject request = new SoapObject(arg.getSoapNamespace(), arg.getSoapMethodName());
        Map<String, String> auguments = arg.getValues();
        // A null map is the SoapyObject's signal that it fills the request itself, as the
        // interface describes.
        if(auguments != null) {
            for (Map.Entry<String, String> entry : auguments.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }
        } else {
            arg.fillRequest(request);
        }

        Exception exception = null;
        int sendTry = 1;//number of times we can retry sendings
        // sendTry starts at 1, so the loop makes at most two attempts: a first SSL failure leaves
        // it at 0 and retries, and a second leaves it at -1 and exits.
        while(sendTry >= 0) {
            try {
                return Send(arg, request);
            } catch (SSLException ex) {
                //if SSL exception - try once again
                logger.warning("error in %s: (%s) %s, retrying...", arg.getSoapMethodName(), ex.getClass().getSimpleName(), ex.getMessage());
                exception = ex;
            } catch (Exception ex) {
                logger.debug("...called %s; ERROR!", arg.getSoapMethodName());
                logger.error(ex, "error calling ");
                return new SendResult(ex);
            }

            sendTry--;
        }

        //if we are here, we got an exception and should fail

        logger.debug("...called %s; ERROR!", arg.getSoapMethodName());
        logger.error(exception, "error calling ");
        return new SendResult(exception);
    }

    private SendResult Send(SoapyObject arg, SoapObject request) throws Exception {
        SendResult result;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // Called after the request is attached, so the hook sees the complete envelope and can
        // change it.
        arg.modifyEnvelope(envelope);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(mUrl, 60000);
        androidHttpTransport.debug = true;

        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<>();
        // The Connection: close header makes each call use a fresh HTTP connection instead of
        // reusing a kept-alive one.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        androidHttpTransport.call(arg.getSoapAction(), envelope, headerPropertyArrayList);

        logger.debug("...called %s", arg.getSoapMethodName());

        // Only SoapObject and SoapPrimitive responses count as success, and anything else is
        // thrown and turned into a failed result by doInBackground.
        if(envelope.getResponse() instanceof SoapObject) {
            SoapObject rr = (SoapObject)envelope.getResponse();
            logger.debug("result: %s", rr.toString());
            result = new SendResult(rr);
        } else if(envelope.getResponse() instanceof SoapPrimitive) {
            SoapPrimitive sr = (SoapPrimitive)envelope.getResponse();
            logger.debug("result: %s", sr.toString());
            result = new SendResult(sr);
        } else {
            final String className = envelope.getResponse().getClass().getName();
            logger.debug("result: unexpected class %s", className);
            throw new Exception("Unexpected result class: " + className);
        }
        return result;
    }

    @Override
    protected void onPostExecute(SendResult result) {
        super.onPostExecute(result);

        mResultsHandler.HandleResult(result);
    }
}
