/*
 * A ResponseListener that ignores both success and error, for fire-and-forget commands such as
 * sendText.
 */
package com.connectsdk.service

import unnamed.ResponseListener
import unnamed.ServiceError

internal class NoOpCallback : ResponseListener<Any?>
{
    override fun onError(error: ServiceError)
    {

    }

    override fun onSuccess(response: Any?)
    {

    }

}
