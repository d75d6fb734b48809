/*
 * Implements a client for a SOAP web service at one server URL: each public method sends one
 * request and hands the decoded reply, or an exception, to a caller-supplied listener. The older
 * calls describe their request with an anonymous SoapyObject (action, namespace, method name,
 * parameters) and send it with a SendMessageToWebServerTask, whose result handler parses the
 * returned SendResult. The newer calls wrap a task object and run it through a
 * TukuIcesoapTaskExecutor, which reports back to a SOAPObserver. GetLayoutsForUser instead runs
 * its task directly with a CompletionListener. The only shared state is the server URL fixed at
 * construction, and getSpeechFile is the only method that waits for the reply and returns it.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import android.util.Base64;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.alexgilleran.icesoap.observer.SOAPObserver;
import com.alexgilleran.icesoap.request.Request;
import com.alexgilleran.icesoap.soapfault.SOAP11Fault;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.TukuIcesoapTaskExecutor;
import com.seltevo.common.LanguageUtils;
import com.seltevo.tukuoroclient.Communication.SendMessageToWebServerTask;
import com.seltevo.tukuoroclient.Communication.SendResult;
import com.seltevo.tukuoroclient.Communication.SoapyObject;
import com.seltevo.tukuoroclient.ResultListener;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.ChangePasswordTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetDataQueriesForUserTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetLayoutsForUserTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetSpeechFileTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.RegisterNewUserTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.ResetPasswordTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.SubmitQueryForUserTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.SubmitUserInputForLayoutTask;
import com.seltevo.tukuoroclient.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Each public method builds fresh request and handler objects, so one instance can serve many
 * calls; the only thing an instance keeps between calls is the endpoint.
 */
public class TukuServiceProxyImpl implements TukuServiceProxy
{
	/**
	 * Endpoint used by every request path below; it is set once in the constructor and never
	 * reassigned in this class.
	 */
	private String serverUrl;
	
	public TukuServiceProxyImpl(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Asynchronous path for the IceSoap-style tasks. A new executor is created for every call, so
	 * no executor state carries over from one request to the next, and the outcome reaches the
	 * caller only through the observer.
	 */
	private <TResult> void execute(TukuIceSoapTask<TResult> task, final SOAPObserver<TResult, SOAP11Fault> listener)
	{
		TukuIcesoapTaskExecutor executor = new TukuIcesoapTaskExecutor(serverUrl, false);
		executor.Execute(task, listener);
	}
	
	/**
	 * Blocking counterpart of execute: the calling thread waits for the reply, and any
	 * SOAPException is passed up to the caller instead of going to a listener.
	 */
	private <TResult> TResult executeBlocking(TukuIceSoapTask<TResult> task) throws SOAPException
	{
		TukuIcesoapTaskExecutor executor = new TukuIcesoapTaskExecutor(serverUrl, false);
		return executor.ExecuteBlocking(task);
	}
	
	/**
	 * The task sends its own request to serverUrl; this adapter passes the layout list through
	 * unchanged on success and relays the SOAPException on failure.
	 */
	@Override
	public void GetLayoutsForUser(String username, final GetLayoutsForUserListener listener)
	{
		GetLayoutsForUserTask task = new GetLayoutsForUserTask(username);
		task.execute(serverUrl, new CompletionListener<ArrayList<FieldsLayout>>()
		{
			@Override
			public void onCompletion(ArrayList<FieldsLayout> fieldsLayouts)
			{
				listener.OnResult(fieldsLayouts);
			}

			@Override
			public void onError(SOAPException error)
			{
				listener.OnError(error);				
			}
		});
	}

	/**
	 * Sends a PickList parse request (ParseImmidiateSingle) built from the user's values and the
	 * allowed values, and reports one parsed string, or null when the reply holds no values.
	 */
	@Override
	public void parseImmediateSingle(final String[] userValues, final String[] possibleValues, final String deviceUniqueId, final ResultListener<String> listener)
	{
		SoapyObject obj = new SoapyObject()
		{
			@Override
			public void modifyEnvelope(SoapSerializationEnvelope envelope)
			{
			}
			
			@Override
			public Map<String, String> getValues()
			{
				return null;
			}
			
			@Override
			public void fillRequest(SoapObject request)
			{
				// Each possible value becomes a child element named "string" under a
				// possibleValues wrapper, kept in array order; an empty array yields an empty
				// wrapper.
				SoapObject possibleValuesObj = new SoapObject("", "possibleValues");
				for (String value : possibleValues)
				{
					PropertyInfo inf = new PropertyInfo();
					inf.setName("string");
					inf.setValue(value);
					inf.setType(String.class);

					possibleValuesObj.addProperty(inf);
				}
				
				// User values are wrapped the same way, one "string" child per entry, in their
				// original order.
				SoapObject userValuesObj = new SoapObject("", "userValues");
				for (String value : userValues)
				{
					PropertyInfo inf = new PropertyInfo();
					inf.setName("string");
					inf.setValue(value);
					inf.setType(String.class);
					
					userValuesObj.addProperty(inf);
				}
				
		        // All parameters go in through fillRequest here, and getValues returns null,
		        // unlike the map-based calls below.
		        request.addProperty("fieldName", "???");
		        request.addProperty("fieldType", "PickList");
		        request.addProperty("possibleValues", possibleValuesObj);
		        request.addProperty("userValues", userValuesObj);
		        request.addProperty("clientId", "YOUR_CLIENT_ID");
				request.addProperty("serviceId", "YOUR_SERVICE_ID");
		        request.addProperty("DeviceUniqueId", deviceUniqueId);
			}
			
			@Override
			public String getSoapAction()
			{
				return "http://www.soapservice.example/ParseImmidiateSingle";
			}

			@Override
			public String getSoapNamespace()
			{
				return "http://www.soapservice.example/";
			}

			@Override
			public String getSoapMethodName()
			{
				return "ParseImmidiateSingle";
			}
		};
		
		SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
		{
			@Override
			public void HandleResult(SendResult result)
			{
				if (result.isSuccess())
				{
					SoapObject soap = result.GetSoapObject();
					// The reply is expected to carry a Values element whose children each hold a
					// ParsedValue primitive; the casts assume exactly that shape.
					SoapObject values = (SoapObject)soap.getProperty("Values");
				
					// A reply with no parsed values is reported as a null result through onResult,
					// not as an error.
					if (values.getPropertyCount() == 0)
					{
						listener.onResult(null);						
					}
					else
					{
						// Every child's ParsedValue is read into arr in reply order, but only the
						// first entry is reported. For example, the replies "Open", "Closed" and
						// "Won" give an array of three, and the listener receives "Open".
						String[] arr = new String[values.getPropertyCount()];
					
						for (int i = 0; i < values.getPropertyCount(); i++)
						{
							SoapObject val = (SoapObject)values.getProperty(i);
							SoapPrimitive prim = (SoapPrimitive)val.getProperty("ParsedValue");
							String parsedValue = (String)prim.getValue();
							arr[i] = parsedValue;
						}
					
						listener.onResult(arr[0]);
					}
				}
				else
				{
					listener.onError(result.getException());
				}
			}
		});
		
		task.execute(obj);
	}

	/**
	 * Registers an account from a name, an email and sf credentials, and reports the boolean the
	 * service returns.
	 */
	@Override
	public void CreateNewUser(final String name, final String email, final String sf_login, final String sf_password, final CreateNewUserListener listener)
	{
		SoapyObject obj = new SoapyObject()
		{
			@Override
			public void modifyEnvelope(SoapSerializationEnvelope envelope)
			{
			}
			
			// This call passes its parameters as name/value pairs through getValues and leaves
			// fillRequest empty.
			@Override
			public Map<String, String> getValues()
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				map.put("email", email);
				map.put("sf_login", sf_login);
				map.put("sf_password", sf_password);
				return map;
			}
			
			@Override
			public void fillRequest(SoapObject request)
			{
				
			}
			
			@Override
			public String getSoapAction()
			{
				return "http://www.soapservice.example/CreateNewUser";
			}

			@Override
			public String getSoapNamespace()
			{
				return "http://www.soapservice.example/";
			}

			@Override
			public String getSoapMethodName()
			{
				return "CreateNewUser";
			}
		};
		
		SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
		{
			@Override
			public void HandleResult(SendResult result)
			{
				if (result.isSuccess())
				{
					boolean success;
					
					try
					{
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text, such as "1" or "yes", gives false. Failure to read the
						// primitive is wrapped as "Error reading xml", and the early return keeps
						// OnResult from also firing.
						String str = result.GetSoapPrimitive().toString();
						
						success = Boolean.parseBoolean(str);
					}
					catch(Exception ex)
					{
						listener.OnError(new Exception("Error reading xml", ex));
						return;
					}
					
					listener.OnResult(success);
				}
				else
				{
					listener.OnError(result.getException());
				}
			}
		});
		
		task.execute(obj);
	}
	
	/**
	 * Sends Login2 with the credentials, app version, OS and device type, then maps the textual
	 * reply onto LoginReply.
	 */
	@Override
	public void Login(final String tukUserName, final String tukPassword, final String appVersion, final String OS, final String device, final LoginListener listener)
	{
		SoapyObject obj = new SoapyObject()
		{
			@Override
			public void modifyEnvelope(SoapSerializationEnvelope envelope)
			{
			}
			
			@Override
			public Map<String, String> getValues()
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("TukUserName", tukUserName);
				map.put("TukPassword", tukPassword);
				map.put("TukVersionNumber", appVersion);
				map.put("OS", OS);
				map.put("DeviceType", device);
				return map;
			}
			
			@Override
			public void fillRequest(SoapObject request)
			{
				
			}
			
			@Override
			public String getSoapAction()
			{
				return "http://www.soapservice.example/Login2";
			}

			@Override
			public String getSoapNamespace()
			{
				return "http://www.soapservice.example/";
			}

			@Override
			public String getSoapMethodName()
			{
				return "Login2";
			}
		};
		
		SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
		{
			@Override
			public void HandleResult(SendResult result)
			{
				if (result.isSuccess())
				{
					LoginReply reply;
					
					try
					{
						// Both the reply and each expected word are lower-cased, so matching
						// ignores case: "LICENSEEXPIRED" maps to LicenseExpired. A reply outside
						// the list maps to UnknownError rather than going to OnError.
						String str = result.GetSoapPrimitive().toString().toLowerCase();
						
						if (str.equals("Success".toLowerCase()))
						{
							reply = LoginReply.Success;
						}
						else if (str.equals("Failed".toLowerCase()))
						{
							reply = LoginReply.Failed;
						}
						else if (str.equals("RequireAuthentication".toLowerCase()))
						{
							reply = LoginReply.RequireAuthentication;
						}
						else if (str.equals("RequireAuthenticationSandBox".toLowerCase()))
						{
							reply = LoginReply.RequireAuthenticationSandBox;
						}
						else if (str.equals("LicenseExpired".toLowerCase()))
						{
							reply = LoginReply.LicenseExpired;
						}
						else
						{
							reply = LoginReply.UnknownError;
						}
					}
					catch(Exception ex)
					{
						listener.OnError(new Exception("Error reading xml", ex));
						return;
					}
					
					listener.OnResult(reply);
				}
				else
				{
					listener.OnError(result.getException());
				}
			}
		});
		
		task.execute(obj);
	}

	/**
	 * Sends the user name together with the authentication URI and maps the reply to Success,
	 * Failed or UnknownError, ignoring case.
	 */
	@Override
	public void CompleteAuthentication(final String tukUserName, final String authenticationUri, final CompleteAuthenticationListener listener)
	{
		SoapyObject obj = new SoapyObject()
		{
			@Override
			public void modifyEnvelope(SoapSerializationEnvelope envelope)
			{
			}
			
			@Override
			public Map<String, String> getValues()
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("TukUserName", tukUserName);
				map.put("AuthenticationUri", authenticationUri);
				return map;
			}
			
			@Override
			public void fillRequest(SoapObject request)
			{
				
			}
			
			@Override
			public String getSoapAction()
			{
				return "http://www.soapservice.example/CompleteAuthentication";
			}

			@Override
			public String getSoapNamespace()
			{
				return "http://www.soapservice.example/";
			}

			@Override
			public String getSoapMethodName()
			{
				return "CompleteAuthentication";
			}
		};
		
		SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
		{
			@Override
			public void HandleResult(SendResult result)
			{
				if (result.isSuccess())
				{
					CompleteAuthenticationReply reply;
					
					try
					{
						String str = result.GetSoapPrimitive().toString().toLowerCase();
						
						if (str.equals("Success".toLowerCase()))
						{
							reply = CompleteAuthenticationReply.Success;
						}
						else if (str.equals("Failed".toLowerCase()))
						{
							reply = CompleteAuthenticationReply.Failed;
						}
						else
						{
							reply = CompleteAuthenticationReply.UnknownError;
						}
					}
					catch (Exception ex)
					{
						listener.OnError(new Exception("Error reading xml", ex));
						return;
					}
					
					listener.OnResult(reply);
				}
				else
				{
					listener.OnError(result.getException());
				}
			}
		});
		
		task.execute(obj);
	}

	/**
	 * Submits one free-form input string for the given sf login; the reply is read as Success,
	 * ParsingError or UnknownError.
	 */
	@Override
	public void SubmitUserInput(final String sfLogin, final String userInput, final SubmitUserInfoListener listener)
	{
		SoapyObject obj = new SoapyObject()
		{
			@Override
			public void modifyEnvelope(SoapSerializationEnvelope envelope)
			{
			}
			
			@Override
			public Map<String, String> getValues()
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("sfLogin", sfLogin);
				map.put("userInput", userInput);
				return map;
			}
			
			@Override
			public void fillRequest(SoapObject request)
			{
				
			}
			
			@Override
			public String getSoapAction()
			{
				return "http://www.soapservice.example/SubmitUserInput";
			}

			@Override
			public String getSoapNamespace()
			{
				return "http://www.soapservice.example/";
			}

			@Override
			public String getSoapMethodName()
			{
				return "SubmitUserInput";
			}
		};
		
		SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
		{
			@Override
			public void HandleResult(SendResult result)
			{
				if (result.isSuccess())
				{
					SubmitUserInputReply reply;
					
					try
					{
						String str = result.GetSoapPrimitive().toString().toLowerCase();
						
						if (str.equals("Success".toLowerCase()))
						{
							reply = SubmitUserInputReply.Success;
						}
						else if (str.equals("ParsingError".toLowerCase()))
						{
							reply = SubmitUserInputReply.ParsingError;
						}
						else
						{
							reply = SubmitUserInputReply.UnknownError;
						}
					}
					catch (Exception ex)
					{
						listener.OnError(new Exception("Error reading xml", ex));
						return;
					}
					
					listener.OnResult(reply);
				}
				else
				{
					listener.OnError(result.getException());
				}
			}
		});
		
		task.execute(obj);
	}

	/**
	 * Submits structured input: a list of key/values items for an sf login, serialized as nested
	 * SOAP objects, with the same three-way reply as SubmitUserInput.
	 */
	@Override
	public void SubmitUserInputDetails(final String sfLogin, final ArrayList<UserInputItem> inputItems, final SubmitUserInfoListener listener)
	{
			SoapyObject obj = new SoapyObject()
			{
				@Override
				public void modifyEnvelope(SoapSerializationEnvelope envelope)
				{
		            // Registers UserInputItem under the service namespace so the envelope can map
		            // the item objects added in fillRequest to that type.
		            envelope.addMapping(getSoapNamespace(), "UserInputItem", UserInputItem.class);
				}
				
				@Override
				public Map<String, String> getValues()
				{
					return null;
				}
				
				@Override
				public void fillRequest(SoapObject request)
				{
			        String ns = getSoapNamespace();
			        
			        // Collects one UserInputItem object per input item, in list order; it is added
			        // to the request as the "input" parameter.
			        SoapObject inputsSoapArr = new SoapObject(ns, "temp name");

					for (UserInputItem item : inputItems){
				        // Each item becomes a UserInputItem holding its Key and a Values array of
				        // "string" children. For example, Key "Stage" with values "A" and "B"
				        // produces two string elements under Values.
				        SoapObject userInputItemSoapArr = new SoapObject(ns, "Values");
				        SoapObject userInputItemSoapType = new SoapObject(ns, "UserInputItem");
				        
				        for (String v : item.Values) {
				        	PropertyInfo pi = new PropertyInfo();
							pi.setName("string");
							pi.setValue(v);
							// The type is taken from each value itself, so every entry in
							// item.Values must be non-null or getClass throws here.
							pi.setType(v.getClass());	
							userInputItemSoapArr.addProperty(pi);
				        }
				        
						userInputItemSoapType.addProperty("Key", item.Key);
						userInputItemSoapType.addProperty("Values", userInputItemSoapArr);
						
						PropertyInfo pi = new PropertyInfo();
						pi.setValue(userInputItemSoapType);
						pi.setType(item.getClass());						
						
						inputsSoapArr.addProperty(pi);
					}

					// sfLogin is added before input, so the request lists the properties in that
					// order.
					request.addProperty("sfLogin", sfLogin);
					request.addProperty("input", inputsSoapArr);
				}
				
				@Override
				public String getSoapAction()
				{
					return "http://www.soapservice.example/SubmitUserInputDetails";
				}

				@Override
				public String getSoapNamespace()
				{
					return "http://www.soapservice.example/";
				}

				@Override
				public String getSoapMethodName()
				{
					return "SubmitUserInputDetails";
				}
			};
			
			SendMessageToWebServerTask task = new SendMessageToWebServerTask(this.serverUrl, new SendMessageToWebServerTask.SendToServerResultHandler()
			{
				@Override
				public void HandleResult(SendResult result)
				{
					if (result.isSuccess())
					{
						SubmitUserInputReply reply;
						
						try
						{
							String str =	 result.GetSoapPrimitive().toString().toLowerCase();
							
							if (str.equals("Success".toLowerCase()))
							{
								reply = SubmitUserInputReply.Success;
							}
							else if (str.equals("ParsingError".toLowerCase()))
							{
								reply = SubmitUserInputReply.ParsingError;
							}
							else
							{
								reply = SubmitUserInputReply.UnknownError;
							}
						}
						catch (Exception ex)
						{
							listener.OnError(new Exception("Error reading xml", ex));
							return;
						}
						
						listener.OnResult(reply);
					}
					else
					{
						listener.OnError(result.getException());
					}
				}
			});
			
			task.execute(obj);
	}
	
	/**
	 * Runs the layout submission through the shared executor. A null request or a null result is
	 * reported as an error; otherwise the task's success flag is passed on as true or false.
	 */
	@Override
	public void SubmitUserInputForLayout(String username, String layoutId, ArrayList<UserInputItem> inputItems, String sttLang, SubmitUserInputForLayoutListener listener)
	{
		execute(new SubmitUserInputForLayoutTask(username, layoutId, inputItems, sttLang), new SOAPObserver<SubmitUserInputForLayoutTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<SubmitUserInputForLayoutTask.Result, SOAP11Fault> request)
			{
				if (request == null)
				{
					listener.OnError(new Exception("Request is null"));
				}
				else
				{
					final SubmitUserInputForLayoutTask.Result result = request.getResult();
					if (result == null)
					{
						listener.OnError(new Exception("Result is null"));
					}
					else
					{
						if (result.success)
						{
							listener.OnResult(true);
						}
						else
						{
							listener.OnResult(false);
						}
					}					
				}
			}

			@Override
			public void onException(Request<SubmitUserInputForLayoutTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.OnError(exception);				
			}
		});
	}

	/**
	 * Reports the task's success flag. The request and its result are dereferenced without checks,
	 * so a missing result would throw inside the callback.
	 */
	@Override
	public void ChangePassword(String username, String oldPassword, String newPassword, ChangePasswordListener listener)
	{
		execute(new ChangePasswordTask(username, oldPassword, newPassword), new SOAPObserver<ChangePasswordTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<ChangePasswordTask.Result, SOAP11Fault> request)
			{
				listener.OnResult(request.getResult().success);
			}

			@Override
			public void onException(Request<ChangePasswordTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.OnError(exception);
			}
		});
	}

	/**
	 * A reply with success false is turned into a generic "Communication error" exception, so
	 * callers see only OnSuccess or OnError.
	 */
	@Override
	public void ResetPassword(String username, ResetPasswordListener listener)
	{
		execute(new ResetPasswordTask(username), new SOAPObserver<ResetPasswordTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<ResetPasswordTask.Result, SOAP11Fault> request)
			{
				if (request.getResult().success)
				{
					listener.OnSuccess();
				}
				else
				{
					listener.OnError(new Exception("Communication error"));
				}
			}

			@Override
			public void onException(Request<ResetPasswordTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.OnError(exception);
			}
		});
	}

	/**
	 * Registers a user with fixed "opportunity" and false arguments added to the task; the success
	 * flag is relayed as the result.
	 */
	@Override
	public void RegisterNewUser(String username, String password, String authUri, final RegisterNewUserListener listener)
	{
		RegisterNewUserTask task = new RegisterNewUserTask(username, password, authUri, "opportunity", false);
		
		execute(task, new SOAPObserver<RegisterNewUserTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<RegisterNewUserTask.Result, SOAP11Fault> request)
			{
				listener.OnResult(request.getResult().success);
			}

			@Override
			public void onException(Request<RegisterNewUserTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.OnError(exception);
			}
		});
	}

	/**
	 * Fetches speech audio for text in a locale, blocking the caller. A null result gives an empty
	 * entry with time 0; an empty file string gives empty bytes but keeps the server's UpdateTime;
	 * otherwise the Base64 text is decoded with the DEFAULT flags.
	 */
	@Override
	public SpeechCacheEntry getSpeechFile(String text, Locale lang) throws SOAPException
	{
		GetSpeechFileTask.Result result = executeBlocking(new GetSpeechFileTask(text, lang));
		
		if (result == null)
		{
			return new SpeechCacheEntry(new byte[] { }, 0);
		}
		else
		{
			return new SpeechCacheEntry(StringUtils.empty(result.file) ? new byte[0] : Base64.decode(result.file, Base64.DEFAULT), result.UpdateTime);
		}
	}
	
	/**
	 * Converts data queries into FieldsLayout objects, so callers of this method use the same
	 * listener type as GetLayoutsForUser.
	 */
	@Override
	public void GetQueriesForUser(String userName, final GetLayoutsForUserListener listener)
	{
		execute(new GetDataQueriesForUserTask(userName), new SOAPObserver<GetDataQueriesForUserTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<GetDataQueriesForUserTask.Result, SOAP11Fault> request)
			{
				final GetDataQueriesForUserTask.Result result = request.getResult();
				final ArrayList<FieldsLayout> layouts = new ArrayList<FieldsLayout>();
				
				for (GetDataQueriesForUserTask.QueryInfo queryInfo : result.Queries)
				{
					// Each query maps to one layout: QueryName becomes Name and QueryId becomes
					// Id, with a fresh field list.
					FieldsLayout layout = new FieldsLayout();
					layout.Name = queryInfo.QueryName;
					layout.Id = queryInfo.QueryId;
					layout.Fields = new ArrayList<ProxyDialogField>();
					
					for (GetDataQueriesForUserTask.QueryField f : queryInfo.QueryFields)
					{
						// Every query field becomes a Generic basic field. FieldSpeechName fills
						// both the second and third constructor arguments, and the label locale
						// comes from the field's culture tag.
						ProxyDialogField field = new ProxyBasicDialogField(
								f.FieldName,
								f.FieldSpeechName,
								f.FieldSpeechName,
								ProxyDialogField.Type.Generic,
								f.Order,
								false,
								LanguageUtils.langTagToLocale(f.LabelCultureString),
								f.SpeechCacheLastUpdateTime);
						// Fields are appended in reply order; f.Order is stored on each field, but
						// the list is not sorted by it here.
						layout.Fields.add(field);
					}
					
					layouts.add(layout);
				}
				
				listener.OnResult(layouts);
			}

			@Override
			public void onException(Request<GetDataQueriesForUserTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.OnError(exception);
			}
		});
	}

	/**
	 * Submits input items against a query and converts each returned field into a QueryFieldResult
	 * carrying its name, value and a locale parsed from its culture tag.
	 */
	@Override
	public void SubmitUserInputForQuery(String username, String queryId,
			ArrayList<UserInputItem> inputItems, final SubmitUserInputForQueryListener listener)
	{
		execute(new SubmitQueryForUserTask(username, queryId, inputItems), new SOAPObserver<SubmitQueryForUserTask.Result, SOAP11Fault>()
		{
			@Override
			public void onCompletion(Request<SubmitQueryForUserTask.Result, SOAP11Fault> request)
			{
				QueryResults result = new QueryResults();
				result.Fields = new ArrayList<QueryFieldResult>();
				
				// Iterates the fields of the task result directly, so the result and its fields
				// list must be present when completion fires.
				for (SubmitQueryForUserTask.QueryFieldResult f : request.getResult().fields)
				{
					QueryFieldResult field = new QueryFieldResult(f.FieldName, f.FieldValue, LanguageUtils.langTagToLocale(f.FieldCultureString));
					result.Fields.add(field);
				}
				
				// Results are delivered in the reply's field order through onSuccess, not OnResult
				// as most other listeners here use.
				listener.onSuccess(result);
			}

			@Override
			public void onException(Request<SubmitQueryForUserTask.Result, SOAP11Fault> request, SOAPException exception)
			{
				listener.onError(exception);
			}
		});
	}
}
