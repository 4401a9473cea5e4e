/*
 * ApiException with HTTP status fixed at 401, carrying only a message.
 */
package com.elremex.tv.data

class UnauthorizedException(message: String) : ApiException(401, message)
