/*
 * Performs the login SOAP call: credentials and the current session id come from the shared
 * AnFangApplication.mUserInfo object, the reply is unpacked, and a success code writes the reply
 * back into that same object. Callers get the raw reply object, or null when the call or its reply
 * fails, so they check the "code" property themselves.
 */
package com.evbedor.anfang.util;

import com.evbedor.anfang.AnFangApplication;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AppWebserviceApi {

    /**
     * 登录
     */
    public static SoapObject Login() {
        // Credentials go into a nested object that is added as the "param" property, beside the
        // session id.
        SoapObject param = new SoapObject();
        param.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
        param.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());

        SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
        request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
        request.addProperty("param", param);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;           //以什么方式发送数据，是否为.net
        envelope.bodyOut = request;      //输出webservice内容
        envelope.implicitTypes = true;             //不输出类型属性
        HttpTransportSE transport = new HttpTransportSE("http://service.example:4533/public/?wsdl");
        SoapObject result = null;
        try {
            // A null SOAP action is passed, so the request carries no action value of its own.
            transport.call(null, envelope);
            if (envelope.bodyIn != null) {
                // If the body is not a SoapObject, this cast throws ClassCastException, which is
                // caught below and turns into a null return.
                result = (SoapObject) envelope.bodyIn;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
        // Only a code of 200 persists the reply into the shared user info; any other code still
        // returns the reply unchanged so the caller can react to it.
        if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
            AnFangApplication.mUserInfo.saveUserInfo(result);
        }
        return result;
    }
}
