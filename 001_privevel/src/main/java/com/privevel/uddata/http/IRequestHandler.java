/*
 * Supplies the body entity that UddataHttpKlient sends with POST and PUT.
 */
package com.privevel.uddata.http;

import org.apache.http.entity.AbstractHttpEntity;

public interface IRequestHandler {
	AbstractHttpEntity buildRequest();
}
