package com.jalvilia.rapiddeploy.exceptions;

/**
 * A failure of a deployment task or of a request to the deployment server.
 */
public class RapidDeployException extends Exception {

	private static final long serialVersionUID = 1L;

	public RapidDeployException(String message) {
		super(message);
	}
}
