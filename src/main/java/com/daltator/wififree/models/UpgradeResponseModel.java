package com.daltator.wififree.models;

/**
 * Reply of the upgrade service: its status ("ok" when this version is current) and, otherwise,
 * the message, the store URL and whether the update is forced. error marks a failed check.
 */
public class UpgradeResponseModel
{
	private boolean error;
	private String status;
	private String message;
	private String urlToUpdate;
	private boolean forceUpdate;

	public UpgradeResponseModel()
	{
	}

	public UpgradeResponseModel(boolean error, String status, String message, String urlToUpdate, boolean forceUpdate)
	{
		this.error = error;
		this.status = status;
		this.message = message;
		this.urlToUpdate = urlToUpdate;
		this.forceUpdate = forceUpdate;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getUrlToUpdate()
	{
		return urlToUpdate;
	}

	public boolean isForceUpdate()
	{
		return forceUpdate;
	}

	@Override
	public String toString()
	{
		return "error: " + error + "\nstatus: " + status + "\nmessage: " + message
				+ "\nurlToUpdate: " + urlToUpdate + "\nforceUpdate: " + forceUpdate;
	}
}
