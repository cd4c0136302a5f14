/*
 * Receives the IOException from a failed UddataHttpKlient call instead of the caller.
 */
package com.privevel.uddata.http;

import java.io.IOException;

public interface IErrorHandler {
	void handleError(IOException ioe);
}
