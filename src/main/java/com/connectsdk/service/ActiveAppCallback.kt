/*
 * Turns the reply of the device's active-app query into a single app for a
 * DialService.ActiveAppListener. Errors from the request are passed through unchanged. A
 * successful reply is read as a UTF-8 string and parsed with SAX into an AppXmlHandler, and only
 * the first parsed entry is handed on.
 */
package com.connectsdk.service

import android.util.Log
import unnamed.AppXmlHandler
import unnamed.DialLaunchParams
import unnamed.DialService
import unnamed.ResponseHelper
import unnamed.ResponseListener
import unnamed.ServiceError
import org.xml.sax.SAXException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

internal class ActiveAppCallback(private val listener: DialService.ActiveAppListener) : ResponseListener<Any?>
{
    override fun onError(error: ServiceError)
    {
        ResponseHelper.error(listener, error)
    }

    override fun onSuccess(response: Any?)
    {
        // A null reply is reported as error -1 instead of being parsed, so the listener still gets
        // one callback.
        if (response == null)
        {
            ResponseHelper.error(listener, ServiceError(-1, "Msg is empty"))
            return
        }
        val strResponse: String = response as String
        val parserFactory: SAXParserFactory = SAXParserFactory.newInstance()
        try
        {
            val message: InputStream = ByteArrayInputStream(strResponse.toByteArray(Charset.forName("UTF-8")))
            val theSaxParser: SAXParser = parserFactory.newSAXParser()
            val xmlHandler: AppXmlHandler = AppXmlHandler()
            theSaxParser.parse(message, xmlHandler)
            val infos: List<DialLaunchParams> = xmlHandler.apps
            // No parsed entries counts as success with a null app, not as an error. With two
            // entries, only the one at index 0 reaches the listener.
            if (infos.isEmpty()) ResponseHelper.success(listener, null)
            else
            {
                ResponseHelper.success(listener, infos[0])
            }
        } catch (e: ParserConfigurationException)
        {
            // Each parser failure is reported to the listener under code 1843 with the exception
            // attached, then logged under RokuServiceBase.TAG.
            ResponseHelper.error(listener, ServiceError(1843, e.message, e))
            Log.w(RokuServiceBase.TAG, e)
        } catch (e: SAXException)
        {
            ResponseHelper.error(listener, ServiceError(1843, e.message, e))
            Log.w(RokuServiceBase.TAG, e)
        } catch (e: IOException)
        {
            ResponseHelper.error(listener, ServiceError(1843, e.message, e))
            Log.w(RokuServiceBase.TAG, e)
        }
    }

}
