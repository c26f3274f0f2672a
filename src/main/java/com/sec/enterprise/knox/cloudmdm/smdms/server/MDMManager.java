/*
 * Talks to the device-management server's REST endpoints to enroll, update, query and delete the
 * device, fetch its policies, and post policy, error and event reports. Each public operation
 * builds an AsyncNetworkClient from the shared BASE_URL, serializes a model with ServerUtils, and
 * passes an anonymous AsyncResponseCallback. On a successful reply the callback reads the body,
 * parses it into one of the singleton's fields (device, policyCont, report), and forwards the
 * result to the base callback's onSuccess or onFailure. When ServerUtils.MOCK_ENV is set, several
 * operations load a bundled JSON asset and call notifyObservers directly instead. Enrollment may
 * first generate a key pair and CSR; once the server replies, the CSR it echoes back is compared
 * with the stored one before the certificate and key pair are stored.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.ErrorContent;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.EventContent;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.PolicyContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Report;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.security.KeyPair;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MDMManager extends AbstractManager implements MDMOperations {

	private static String NAME_TAG = "MyKNOX:MDMManager";

	/**
	 * Static and written only by setUrl. It stays null until setUrl runs, and every operation
	 * reads it when it builds its new client.
	 */
	private static String BASE_URL = null;

	private Device device; // holds the var returned from enroll
	private PolicyContainer policyCont; // holds the var returned from getPolicy
	private KeyPair keypair; // Holds the keypair associated with this device
	/**
	 * Set by createCSR and read by completeCsrProcessing, so the same security helper that made
	 * the key pair also stores the returned certificate. It is null until a CSR has been
	 * attempted.
	 */
	private CloudMDMSecurity cms;
	/**
	 * processEnrollDeviceResponse checks this for null to decide whether to run
	 * completeCsrProcessing, on the update path as well as on enrollment.
	 */
	private String csr; // stores the CSR sent from device

	private DeviceContainer deviceCont; // holds the mock device container
	private Report report; // holds the var returned from report
	/**
	 * One shared field that every operation replaces with a new instance, so it holds only the
	 * client of the most recent call.
	 */
	private AsyncNetworkClient client = null;

	/**
	 * Initialization-on-demand holder: the class is initialized, and instance created, the first
	 * time getInstance reads it, and class initialization runs only once.
	 */
	private static class SingletonContainer {
		private static final MDMManager instance = new MDMManager();
	}

	/**
	 * Private, so getInstance's holder is the only place an MDMManager is created.
	 */
	private MDMManager() {
	}

	public static MDMManager getInstance() {
		return SingletonContainer.instance;
	}

	/**
	 * Enrolls the device with a POST to /devices. The request body is built synchronously from
	 * prof. The reply arrives later through the callback, which parses a successful body with
	 * processEnrollDeviceResponse and passes a fixed message rather than the body to onSuccess.
	 */
	@Override
	public void enrollDevice(final ProfileInfo prof, final Context context,
			String gcmId, String email, String authCreds) {
		// Looper.myLooper() captures the calling thread's looper. On a thread that has no looper
		// this is null.
		AsyncResponseCallback asyncCallback = new AsyncResponseCallback(
				NetworkOperation.ENROLL_DEVICE, this, Looper.myLooper()) {

			@Override
			public void onResponse(Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				// When the body is null, neither onSuccess nor onFailure is called for this
				// response.
				if (responseContent != null) {
					try {
						// string() consumes the whole body once. It is read before the success
						// check so that both branches can use the text.
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG, NetworkOperation.ENROLL_DEVICE + ":process response on success");
							// Parsing runs before onSuccess, so the device field already holds the
							// server reply when onSuccess is called.
							processEnrollDeviceResponse(prof.getId(), jsonDataString);
							super.onSuccess(responseCode, "Sensitive Info. Intentionally Not Logged");
						} else {
							super.onFailure(responseCode, jsonDataString);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						// -1 marks a failure to read the body, kept apart from HTTP status codes
						// and CONNECTION_TIMEOUT.
						super.onFailure(-1, null);
					}
				}
			}

			@Override
			public void onFailure(Request request, IOException exception) {
				String message = exception.getMessage();
				// Messages that start with "[pinning]" map to PINNING_ERROR_CODE with an empty
				// message. Every other transport exception, whatever its cause, is reported as
				// CONNECTION_TIMEOUT.
				if (message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
		};

		// In mock mode no request is sent. device comes from the deviceresponse.json asset and
		// DEVICE observers are notified at once, so the callback is never used.
		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
			Device dev = ServerUtils.createMockObject(context,
					"deviceresponse.json", Device.class);
			// getInstance() returns this same singleton, so this assigns this.device.
			getInstance().device = dev;

			notifyObservers(Property.DEVICE);
		} else if (prof == null) {
			// Without a profile no request can be composed: the enrollment is reported as failed.
			asyncCallback.onFailure(-1, null);
		} else {
			// The request is composed into the device field first, and then that field is
			// serialized. An IOException from serialization is only logged, so no callback method
			// runs.
			try {
				// Create call
				composeEnrollDeviceRequest(prof, context, gcmId, email, authCreds);

				// Convert to JSON
				String jsonData = ServerUtils.pojoToJson(device);
				Log.s(NAME_TAG, NetworkOperation.ENROLL_DEVICE + ":Json request:" + jsonData);

				// The "CSR" enrollment option selects the two-argument AsyncNetworkClient
				// constructor. Any other option, or a missing enrollment or option, passes
				// explicit null profile and device ids.
				if((prof.getEnrollment() != null) && (prof.getEnrollment().getOption() != null)
						&& (prof.getEnrollment().getOption().equals("CSR"))) {
					client = new AsyncNetworkClient(BASE_URL, context);
				} else {
					// pass null for profileId and DeviceId because the
					// enroll device request doesn't have the device Id
					client = new AsyncNetworkClient(BASE_URL, context, null, null);
				}

				client.post("/devices", jsonData, asyncCallback);
			} catch (IOException ioe) {
				Log.e(NAME_TAG, "enrolldevice failed: "
						+ Log.getStackTraceString(ioe));
			}
		}
	}

	/**
	 * Builds a fresh Device into the device field, replacing whatever an earlier enrollment or
	 * query left there. A null profile only logs and leaves the field unchanged.
	 */
	private void composeEnrollDeviceRequest(ProfileInfo profile, Context context, String gcmId, String email, String encodedCredentials) {
		if (profile == null) {
			Log.e(NAME_TAG, "Please do Profile lookup to get profile before enrolling device");
		} else {
			device = new Device();
			// Set name, description
			device.setName("Samsung Device");
			device.setDescription("Samsung Device Description");

			Log.s(NAME_TAG, profile.getEnrollment()+":"+profile.getManagement());

			// Create Cert with a CSR if profile says use CSR or TIMA is not available
			Device.Certificate cert = new Device.Certificate();
			// && binds tighter than ||, so this reads as (option equals "CSR") || TIMA
			// unavailable. For example, option "CSR" with TIMA available creates a CSR, and any
			// other option with TIMA unavailable also creates one. A null option with TIMA
			// available creates none.
			if((profile.getEnrollment() != null) && (profile.getEnrollment().getOption() != null)
					&& (profile.getEnrollment().getOption().equals("CSR")) || (!SecurityUtils.isTIMAAvailable())) {
				// Create CSR with CloudMDMSecurity
				csr = createCSR(context, email);
				Log.s(NAME_TAG, "Csr "+csr);
				// createCSR returns null when key generation or encoding fails. The certificate
				// then goes out without a CSR, and csr is now null, so the comparison after the
				// reply is skipped.
				if(csr!=null) {
					cert.setCsr(csr);
				}
			}

			// Set cert
			device.setCertificate(cert);

			// Create authentication with the profile's scheme and the device creds
			Device.Authentication auth = new Device.Authentication();
			// Without an authentication section the scheme stays unset, but the credential is
			// still sent.
			if(profile.getAuthentication() != null) {
				auth.setScheme(profile.getAuthentication().getScheme());
			}

			auth.setCredential(encodedCredentials);
			device.setAuthentication(auth);

			// Create enrollment and set the profile or group
			Device.Enrollment enrollment = new Device.Enrollment();
			// Pass on the profile ID's href in the enrollment
			Device.Enrollment.Profile enrollmentProfile = new Device.Enrollment.Profile();
			enrollmentProfile.setHref(profile.getHref());
			enrollment.setEmailAddress(email);
			enrollment.setProfile(enrollmentProfile);
			enrollment.setGroup(profile.getGroupName());

			// Set enrollment
			device.setEnrollment(enrollment);

			// Add device profile info
			DeviceInfo deviceInfo = DeviceInfo.getDefaultDeviceInfo(context);
			deviceInfo.setPushId(gcmId);
			device.setProfile(deviceInfo);

			// Set status
			device.setStatus("ENROLLING");
		}
	}

	/**
	 * Replaces the device field with the server's JSON. If a CSR was composed, it also validates
	 * and stores the returned certificate. Both the enrollment and the update replies come through
	 * here, and empty content leaves device as it was.
	 */
	private void processEnrollDeviceResponse(String profileId, String content) {
		Log.d(NAME_TAG, "processEnrollDeviceResponse");
		try {
			if ((content == null) || (content.length() == 0)) {
				Log.d(NAME_TAG, "EnrollDevice response null or empty");
			} else {
				// If jsonToPojo throws, device remains this empty Device instead of the earlier
				// value.
				device = new Device();
				device = ServerUtils.jsonToPojo(content, Device.class);
				device.printDevice();

				// If the Certificate was part of enroll device request
				if(csr != null) {
					// This runs only after device holds the server reply, because
					// completeCsrProcessing reads its certificate and id.
					completeCsrProcessing(profileId);
				}

				Log.s(NAME_TAG, "1 processEnrollDeviceResponse:" + device+ ":"+ device.getId() + ":"+ device.getProfile());
			}
		} catch (IOException e) {
			Log.d(NAME_TAG, "processEnrollDeviceResponse: " + e.getMessage());
		}

		Log.s(NAME_TAG, "Finished processEnrollDeviceResponse:"+ device.getId() + ":"+ device.getProfile());
	}

	/**
	 * Unlike the enrollment parser, a failed parse here leaves the earlier device in place, and no
	 * certificate handling runs.
	 */
	private void processQueryDeviceResponse(String content) {
		Log.d(NAME_TAG, "processQueryDeviceResponse");
		try {
			if ((content == null) || (content.length() == 0)) {
				Log.d(NAME_TAG, "QueryDevice response null or empty");
			} else {
				device = ServerUtils.jsonToPojo(content, Device.class);
			}
		} catch (IOException e) {
			Log.d(NAME_TAG, "processQueryDeviceResponse: " + e.getMessage());
		}
	}

	/**
	 * Returns whatever the last enrollment, update, query or mock enrollment stored. It is null
	 * before any of them, and it is written from response callbacks.
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * An instance method that writes a static field. Clients built after this call use the new
	 * URL.
	 */
	public void setUrl(String url) {
		BASE_URL = url;
	}

	@Override
	public void deleteDevice(Context ctx, String profileId, String deviceId) {
		client = new AsyncNetworkClient(BASE_URL, ctx, profileId, deviceId);
		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				NetworkOperation.DELETE_DEVICE, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG, NetworkOperation.DELETE_DEVICE + ":process response on success:" + responseCode+":"+jsonDataString);
							super.onSuccess(responseCode, jsonDataString);
						} else {
							// Error bodies are dropped here, unlike enrollment, which passes the
							// body to onFailure.
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				String message = exception.getMessage();
				if(message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}

			}
		};

		Log.d(NAME_TAG, NetworkOperation.DELETE_DEVICE
				+ ": sending delete request");
		client.delete("/devices/" + deviceId, asyncCallBack);
	}

	@Override
	public void updateDevice(Context context, String profileId, Device deviceToUpdate) {
		client = new AsyncNetworkClient(BASE_URL, context, profileId, deviceToUpdate.getId());
		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				NetworkOperation.UPDATE_DEVICE, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG, NetworkOperation.UPDATE_DEVICE + ":process response on success");
							// profileId is captured because completeCsrProcessing builds the
							// keystore alias from it.
							processEnrollDeviceResponse(profileId, jsonDataString);
							// The push id is looked up only when the parsed device has a profile,
							// so a reply without one still logs.
							Log.d(NAME_TAG, "Updatedevice result: "+ MDMManager.this.device.getId() + ":"+ (MDMManager.this.device.getProfile() == null ? null : MDMManager.this.device.getProfile().getPushId()));
							super.onSuccess(responseCode, jsonDataString);
						} else {
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				String message = exception.getMessage();
				if(message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
		};

		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
			// Mock mode loads deviceContainer.json into deviceCont, not device, and never sends
			// deviceToUpdate. The log line that follows reads element 0, so the asset needs at
			// least one element.
			deviceCont = ServerUtils.createMockObject(context,
					"deviceContainer.json", DeviceContainer.class);

			Log.d(NAME_TAG, "mock device:"
					+ deviceCont.getElements().get(0).getProfile()
					+ ":" + deviceCont.getElements().get(0).getId());

			notifyObservers(Property.UPDATE_DEVICE);
		} else {
			try {
				String jsonData = ServerUtils.pojoToJson(deviceToUpdate);
				ServerUtils.printCompleteString(jsonData);
				Log.s(NAME_TAG, NetworkOperation.UPDATE_DEVICE + ":Json request:"
						+ jsonData);

				client.put("/devices/" + deviceToUpdate.getId(), jsonData, asyncCallBack);
			} catch (IOException ioe) {
				Log.e(NAME_TAG, "updatedevice failed: "
						+ Log.getStackTraceString(ioe));
			}
		}
	}

	@Override
	public void queryDevice(Context context, String profileId, String deviceId) {
		client = new AsyncNetworkClient(BASE_URL, context, profileId, deviceId);

		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				NetworkOperation.GET_DEVICE, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG, NetworkOperation.GET_DEVICE + ":process response on success");
							processQueryDeviceResponse(jsonDataString);
							super.onSuccess(responseCode, jsonDataString);
						} else {
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				String message = exception.getMessage();
				if(message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
		};

		// As in updateDevice, mock mode fills deviceCont rather than device and notifies
		// GET_DEVICE observers directly.
		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
			deviceCont = ServerUtils.createMockObject(context, "deviceContainer.json", DeviceContainer.class);
			Log.d(NAME_TAG, "mock device:"
					+ deviceCont.getElements().get(0).getProfile()
					+ ":" + deviceCont.getElements().get(0).getId());

			notifyObservers(Property.GET_DEVICE);
		} else {
			client.get("/devices/" + deviceId, null, asyncCallBack);
		}
	}

	@Override
	public void getPolicies(final Context ctx, String profileId, String deviceId, String emailAddress) {
		client = new AsyncNetworkClient(BASE_URL, ctx, profileId, deviceId);
		Map<String, String> parms = new HashMap<>();
		parms.put("device", deviceId);
		parms.put("emailAddress", emailAddress);

		Log.s(NAME_TAG, "request_params:" + parms.toString());

		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				NetworkOperation.GET_POLICIES, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG, "onSuccess");
							processGetPoliciesResponse(jsonDataString);
							super.onSuccess(responseCode, jsonDataString);
						} else {
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
			}
		};

		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
			PolicyContainer policies = ServerUtils.createMockObject(ctx, "policiesForDevice.json", PolicyContainer.class);
			// getInstance() is this object, so this is equivalent to setting this.policyCont.
			MDMManager.getInstance().setPolicyCont(policies);

			notifyObservers(Property.POLICY);

		} else {
			client.get("/policies", parms, asyncCallBack);
		}
	}

	/**
	 * Parses the reply into policyCont. The first element's content is logged only when the
	 * element list is non-empty. A parse IOException leaves policyCont unchanged.
	 */
	private void processGetPoliciesResponse(String content) {
		try {
			if ((content == null) || (content.length() == 0)) {
				Log.d(NAME_TAG, "PolicyInfo response null or empty");
			} else {
				Log.d(NAME_TAG, "Converting policyinfo to json");
				policyCont = ServerUtils.jsonToPojo(content, PolicyContainer.class);
				if (policyCont != null) {
					Log.d(NAME_TAG, "Converted" + policyCont);
					Log.d(NAME_TAG, "Converted - elements = " + policyCont.getElements());
					if (policyCont.getElements() != null
							&& policyCont.getElements().size() > 0) {
						Log.d(NAME_TAG, "Converted - size = "
								+ policyCont.getElements().size());
						Log.d(NAME_TAG,
								"Policy content: " + policyCont.getElements().size() + ":"
										+ policyCont.getElements().get(0).getContent());
					}

				}
			}
		} catch (IOException e) {
			Log.d(NAME_TAG, "processPolicyInfoResponse: " + e.getMessage());
		}
	}

	public PolicyContainer getPolicyCont() {
		return policyCont;
	}

	public void setPolicyCont(PolicyContainer policyCont) {
		this.policyCont = policyCont;
	}

	@Override
	public void postPolicyReport(final Context ctx, String profileId,
			final String deviceId, String deviceName, String content) {
		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				NetworkOperation.POLICY_REPORT, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG,	NetworkOperation.POLICY_REPORT + ":process response on success");
							// onSuccess runs before the reply is parsed, so the report field still
							// holds the request when onSuccess is called. Enrollment orders these
							// two steps the other way.
							super.onSuccess(responseCode, jsonDataString);
							processReportResponse(jsonDataString);
						} else {
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}
			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				String message = exception.getMessage();
				if(message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
		};

		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
		} else {
			try {
				composePolicyReportRequest(deviceName, deviceId, content);

				// Convert to JSON
				String jsonData = ServerUtils.pojoToJson(report);
				Log.s(NAME_TAG, NetworkOperation.POLICY_REPORT + ":Json request:"
						+ jsonData);

				// The client is created only after composing and serializing succeed, so a
				// serialization failure leaves the previous client in the field.
				client = new AsyncNetworkClient(BASE_URL, ctx, profileId, deviceId);
				Log.d(NAME_TAG, "Client"+client.toString());
				client.post("/reports", jsonData, asyncCallBack);
			} catch (IOException ioe) {
				Log.e(NAME_TAG, "postreport failed: "
						+ Log.getStackTraceString(ioe));
			}
		}
	}

	@Override
	public void postReport(final Context ctx, String profileId, final String deviceId,
			final ServerConstants.REPORT_TYPE type, String reportName, String code,
			String message) {
		client = new AsyncNetworkClient(BASE_URL, ctx, profileId, deviceId);
		// Only ERROR maps to ERROR_REPORT. Any other value, POLICY included, maps to EVENT_REPORT,
		// so POLICY gets event-shaped content as well.
		final NetworkOperation operation = (type == ServerConstants.REPORT_TYPE.ERROR) ?
				NetworkOperation.ERROR_REPORT : NetworkOperation.EVENT_REPORT;
		AsyncResponseCallback asyncCallBack = new AsyncResponseCallback(
				operation, this, Looper.myLooper()) {
			@Override
			public void onResponse(
					com.squareup.okhttp.Response response) {
				int responseCode = response.code();
				ResponseBody responseContent = response.body();
				if(responseContent != null) {
					try {
						String jsonDataString = responseContent.string();
						if (response.isSuccessful()) {
							Log.d(NAME_TAG,	operation + ":process response on success");
							super.onSuccess(responseCode, jsonDataString);
							processReportResponse(jsonDataString);
						} else {
							super.onFailure(responseCode, null);
						}
					} catch (IOException e) {
						Log.d(NAME_TAG, "IOException caught");
						super.onFailure(-1 , null);
					}
				}

			}

			@Override
			public void onFailure(com.squareup.okhttp.Request request,
					IOException exception) {
				String message = exception.getMessage();
				if(message != null && message.startsWith("[pinning]")) {
					super.onFailure(AsyncNetworkClient.PINNING_ERROR_CODE, "");
				} else {
					super.onFailure(NetworkOperation.CONNECTION_TIMEOUT, null);
				}
			}
		};

		if (ServerUtils.MOCK_ENV) {
			Log.e(NAME_TAG, "Using MOCK DATA");
		} else {
			try {
				// Fills the report field, and that field is then serialized as the request body.
				composeReportRequest(type, reportName, deviceId, code, message);

				// Convert to JSON
				String jsonData = ServerUtils.pojoToJson(report);
				Log.s(NAME_TAG, operation + ":Json request:" + jsonData);

				Log.d(NAME_TAG, "Client"+client.toString());
				client.post("/reports", jsonData, asyncCallBack);
			} catch (IOException ioe) {
				Log.e(NAME_TAG, "postreport failed: "
						+ Log.getStackTraceString(ioe));
			}
		}
	}

	/**
	 * Overwrites report, the same field the compose methods fill, so after a reply it holds the
	 * server's version rather than the request.
	 */
	private void processReportResponse(String content) {
		Log.d(NAME_TAG, "processReportResponse");
		try {
			if ((content == null) || (content.length() == 0)) {
				Log.d(NAME_TAG, "Report response null or empty");
			} else {
				report = ServerUtils.jsonToPojo(content, Report.class);
			}
		} catch (IOException e) {
			Log.d(NAME_TAG, "processReportResponse: " + e.getMessage());
		}
	}

	// Compose a report of type policy
	private void composePolicyReportRequest(String deviceName, String deviceId,
			String content) {
		report = new Report();
		report.setName(deviceName);

		Report.ReportDevice reportDevice = new Report.ReportDevice();
		reportDevice.setId(deviceId);
		report.setDevice(reportDevice);

		report.setType(ServerConstants.REPORT_TYPE.POLICY);

		// content must be a JSON string, which ServerUtils.StringToJson turns into the node stored
		// as the report content.
		report.setContent(ServerUtils.StringToJson(content));
	}

	// Compose a report of the given type (error or event)
	private void composeReportRequest(ServerConstants.REPORT_TYPE type, String reportName,
			String deviceId, String code, String message) {

		report = new Report();
		report.setName(reportName);

		Report.ReportDevice reportDevice = new Report.ReportDevice();
		reportDevice.setId(deviceId);

		report.setDevice(reportDevice);
		report.setType(type);

		// The type is stored on the report as given, but the content shape depends only on whether
		// it is ERROR.
		report.setContent(getReportContent(type, code, message));
	}

	/**
	 * Builds the content node for a report. ERROR yields an error object, and any other type an
	 * event object, each with code, message and a GMT timestamp. The model is serialized with
	 * ServerUtils and read back with a new ObjectMapper to obtain a JsonNode. If either step
	 * throws, null is returned and setContent receives null.
	 */
	private JsonNode getReportContent(ServerConstants.REPORT_TYPE type, String code, String message) {

		Calendar cal = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.s'TZD'");
		// Fixing the zone to GMT makes the timestamp independent of the device's default time
		// zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timestamp =  dateFormat.format(cal.getTime());

		if(type == ServerConstants.REPORT_TYPE.ERROR) {
			ErrorContent errorContent = new ErrorContent();
			ErrorContent.Error error = new ErrorContent.Error();
			error.setCode(code); error.setMessage(message); error.setTimestamp(timestamp);
			errorContent.setError(error);
			try {
			// Convert to JSON
			String content = ServerUtils.pojoToJson(errorContent);
			ObjectMapper mapper = new ObjectMapper();
	    	return mapper.readTree(content);} catch (IOException ioe) {
	    		Log.e(NAME_TAG, "getReport failed: "+Log.getStackTraceString(ioe));
	    	}
		} else {
			EventContent eventContent = new EventContent();
			EventContent.Event event = new EventContent.Event();
			event.setCode(code); event.setMessage(message); event.setTimestamp(timestamp);
			eventContent.setEvent(event);
			try {
				// Convert to JSON
				String content = ServerUtils.pojoToJson(eventContent);
				ObjectMapper mapper = new ObjectMapper();
				return mapper.readTree(content);
			} catch (IOException ioe) {
				Log.e(NAME_TAG, "getReport failed: "+Log.getStackTraceString(ioe));
			}
		}
		return null;
	}

	/**
	 * Filled only by the mock branches of updateDevice and queryDevice, or by setDeviceCont.
	 */
	public DeviceContainer getDeviceCont() {
		return deviceCont;
	}

	public void setDeviceCont(DeviceContainer deviceCont) {
		this.deviceCont = deviceCont;
	}

	/**
	 * Generates a new key pair into keypair and, if it is non-null, encodes a CSR. emailAddress is
	 * passed for three of the arguments, alongside the default locale's country. Any exception is
	 * printed and null is returned. cms and keypair stay set for completeCsrProcessing.
	 */
	private String createCSR(Context context, String emailAddress) {
		String encodedCSR = null;
		try {
			cms = CloudMDMSecurity.getInstance(context);

			keypair = cms.generateKeyPair();

			Log.s(NAME_TAG, "Send inputs for CSR:"+emailAddress+":"+keypair);
			if(keypair != null) {
				encodedCSR = cms.generateCSR(keypair, emailAddress, Locale.getDefault().getCountry(), emailAddress, emailAddress);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return encodedCSR;
	}

	/**
	 * Stores the server certificate only when the reply carries both a pem and a csr, the echoed
	 * csr equals the one sent, and cms exists. The alias comes from profileId and the
	 * server-assigned device id. After storing, the key pair is attached to device; a mismatch is
	 * only logged, and a storage exception skips setKeyPair.
	 */
	private void completeCsrProcessing(String profileId) {
		if(device.getCertificate() != null) {
			String serverPem = device.getCertificate().getPem();
			String serverCsr = device.getCertificate().getCsr();
			Log.s(NAME_TAG, "server response pem:csr:: "+ serverPem + "::"+serverCsr);

			if((serverCsr != null) && (serverPem != null)) {
				// csr is non-null here because the only caller checks it before calling.
				if (!csr.equals(serverCsr)) {
					Log.e(NAME_TAG, "Error csr mismatch: orig:new:: " + csr + "\n" + serverCsr);
				} else {
					if (cms != null) {
						try {
							cms.storeCertKeyPair(ServerUtils.getKeystoreAlias(
									profileId, device.getId()), keypair, serverPem);
							device.setKeyPair(keypair);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

}
