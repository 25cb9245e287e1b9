/*
 * Runs a license check by binding to a platform service, sending it requests tagged with a random
 * nonce and verifying signed replies with an RSA public key. checkLicense first asks the policy;
 * if access isn't already allowed it builds a request, binds the service if needed and queues the
 * request, and onServiceConnected sends the queue. Each sent request waits in pendingRequests
 * under a 10-second timeout on a private handler thread, and a reply or the timeout removes it;
 * the last removal unbinds. Requests that can't reach the service go through handleError, which
 * feeds code -1 to the policy and calls allow or deny from its answer.
 */
package com.unity3d.player.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.unity3d.player.encoding.Base64Decoder;
import com.unity3d.player.encoding.Base64DecoderException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public final class LicenseServiceConnection implements ServiceConnection
{
	/**
	 * The static block below decodes this array in place, so after class load it holds the negated
	 * values.
	 */
	protected static byte encodedBytes[] = { -99, -111, -109, -46, -97, -110, -100, -114, -111, -105, -100, -46, -118, -101, -110, -100, -105, -110, -103, -46, -108, -105, -99, -101, -110, -115, -105, -110, -103, -46,
		-73, -76, -105, -99, -101, -110, -115, -101, -82, -101, -115, -117, -108, -116, -76, -105, -115, -116, -101, -110, -101, -114 };
	/**
	 * Set only by the static block; its length is 30 plus the tail's length.
	 */
	protected static byte serviceActionBytes[];
	private static final SecureRandom random;
	private LicensingService service;
	/**
	 * Requests handed to the service that still await a reply or timeout; emptying it unbinds the
	 * service.
	 */
	final Set pendingRequests = new HashSet();
	/**
	 * Requests waiting for the service to connect; processQueue drains it.
	 */
	private final Queue queuedRequests = new LinkedList();
	PublicKey publicKey;
	private final Context context;
	private final LicensePolicy policy;
	private final String packageName;
	private final String versionCode;
	private Handler handler;
	
	// Decodes the bound service's intent action: the first 30 decoded bytes followed by the xor-decoded tail
	static 
	{
		byte encodedTail[] = {
				54, 51, 22, 28, 26, 17, 12, 22, 17, 24, 
				44, 26, 13, 9, 22, 28, 26
			};
			serviceActionBytes = new byte[encodedTail.length + 30];
			// The loop runs over all of encodedBytes, so that array must be at least 30 long and
			// at least as long as the tail, or part of serviceActionBytes stays zero.
			for(int i = 0; i < encodedBytes.length; i++)
			{
				encodedBytes[i] = (byte)(-encodedBytes[i]);
				if(i < 30)
					serviceActionBytes[i] = encodedBytes[i];
				if(i < encodedTail.length)
					serviceActionBytes[i + 30] = (byte)(0x7F ^ encodedTail[i]);
			}

			random = new SecureRandom();
	}

	/**
	 * The key is decoded at once, so a bad key throws IllegalArgumentException here; the handler
	 * thread started here, named after the package, runs timeouts and replies until shutdown quits
	 * it.
	 */
	public LicenseServiceConnection( Context context, LicensePolicy policy, String encodedKey )
	{
		this.context = context;
		this.policy = policy;
		this.publicKey = decodePublicKey( encodedKey );
		packageName = context.getPackageName();
		versionCode = getVersionCode( context, packageName );
		
		HandlerThread handlerthread = new HandlerThread(packageName);
		handlerthread.start();
		handler = new Handler(handlerthread.getLooper());
	}
	
	/**
	 * Returns the app's versionCode as text, or an empty string if the package isn't found.
	 */
	private static String getVersionCode(Context context1, String s)
	{
		String s1 = "";
		try
		{
			PackageInfo packageinfo;
			packageinfo = context1.getPackageManager().getPackageInfo(s, 0);
			s1 = String.valueOf(packageinfo.versionCode);
			return s1;
		}
		catch(PackageManager.NameNotFoundException namenotfoundexception)
		{
			return s1;
		}
		
		
	}
	
	/**
	 * Expects Base64 of an X.509-encoded RSA public key; decoding and key-spec errors become
	 * IllegalArgumentException, and a missing RSA provider becomes RuntimeException.
	 */
	private static PublicKey decodePublicKey( String encodedKey )
	{
		try
		{
			byte[] bytes = Base64Decoder.decode( encodedKey );
			KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
			return keyFactory.generatePublic( new X509EncodedKeySpec( bytes ) );	
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new RuntimeException( e );
		}
		catch( Base64DecoderException e )
		{
			throw new IllegalArgumentException( e );
		}
		catch( InvalidKeySpecException e )
		{
			throw new IllegalArgumentException( e );
		}
	}
	
	/**
	 * Unbinds once the last outstanding request is gone, so the service stays bound only while
	 * replies are awaited.
	 */
	private synchronized void removeRequest( LicenseRequest licenserequest )
	{
		pendingRequests.remove( licenserequest );
		if( pendingRequests.isEmpty() )
			unbind();
	}
	
	/**
	 * Runs with the lock held, from checkLicense or onServiceConnected. Each request gets its own
	 * ResultListener, whose timeout is posted when it is built, before the remote call; a
	 * RemoteException sends that request to handleError instead of into pendingRequests.
	 */
	private void processQueue()
	{
		LicenseRequest licenserequest;
		
		while( ( licenserequest = (LicenseRequest)queuedRequests.poll() ) != null ) 
		{
			try
			{
				service.checkLicense( licenserequest.getNonce(), licenserequest.getPackageName(), new ResultListener( licenserequest ) );
				pendingRequests.add(licenserequest);
			}
			catch(RemoteException remoteexception)
			{
				handleError(licenserequest);
			}
		}
		
	}
	
	/**
	 * Code -1 goes to the policy as the response for a request the service didn't answer; the
	 * callback then follows the policy's allowAccess.
	 */
	private synchronized void handleError( LicenseRequest licenserequest )
	{
		this.policy.processResponse( -1, null );
		if( this.policy.allowAccess() )
			licenserequest.getCallback().allow();
		else
			licenserequest.getCallback().deny();
	}
	
	/**
	 * unbindService throws IllegalArgumentException for a connection that isn't registered; that
	 * is ignored and service is cleared either way.
	 */
	private void unbind()
	{
		if (service != null)
		{
			try
			{
				context.unbindService( this );
			}
			catch( IllegalArgumentException _ex ) { }
			service = null;
		}
	}
	
	/**
	 * Quitting the looper stops the handler thread, so timeouts and replies still waiting on it
	 * never run.
	 */
	public final synchronized void shutdown()
	{
		unbind();
		handler.getLooper().quit();
	}
	
	public final synchronized void checkLicense(LicenseCallback callback)
	{
		if( policy.allowAccess() )
		{
			callback.allow();
		}
		else
		{
			// random.nextInt() gives each request a fresh nonce, which is sent to the service with
			// the request.
			LicenseRequest request =  new LicenseRequest(policy, new ResponseValidator(), callback, random.nextInt(), packageName, versionCode);
			if (service == null)
			{
				try
				{
					// The action string is built from serviceActionBytes with the platform default
					// charset.
					Intent intent = new Intent( new String(serviceActionBytes) );
					// A service intent must be explicit: it names the package of the service found.
					ResolveInfo found = context.getPackageManager().resolveService( intent, 0 );
					if( found != null )
						intent.setPackage( found.serviceInfo.packageName );
					// Flag 1 is Context.BIND_AUTO_CREATE. If no service resolves or binding fails,
					// the request is answered at once through handleError; otherwise it waits in
					// the queue until onServiceConnected.
					if( found == null || !context.bindService( intent, this, 1 ) )
						handleError( request );
					else
						queuedRequests.offer( request );
				}
				catch( SecurityException _ex )
				{
					
				}
			}
			else
			{
				// Already bound, so the request is sent right away.
				queuedRequests.offer(request);
				processQueue();
			}
		}
	}
	
	@Override
	public final synchronized void onServiceConnected( ComponentName componentname, IBinder ibinder )
	{
		// Wraps the binder as the licensing interface, then sends every request queued while
		// binding.
		service = LicensingService.LicensingServiceStub.asInterface( ibinder );
		processQueue();
	}

	@Override
	public final synchronized void onServiceDisconnected( ComponentName componentname )
	{
		// Requests still pending are left to their timeouts; a later checkLicense binds again
		// because service is null.
		service = null;
	}
	
	
	/**
	 * Remote callback for one request; onResponse moves to the handler thread, so the reply and
	 * the timeout for a request run on the same thread.
	 */
	final class ResultListener extends LicenseResultCallback.LicenseResultStub
	{
		
	    final LicenseRequest request;
	    Runnable timeoutRunnable;

		public ResultListener(LicenseRequest request)
		{
			this.request = request;
			final ResultListener resultListener = this;
			timeoutRunnable = new Runnable()
			{
				public final void run()
				{
					resultListener.outer().handleError(resultListener.request);
					resultListener.outer().removeRequest(resultListener.request);
					return;
				}
			};
			// After 10 seconds without a reply the request fails through handleError and is
			// dropped from pendingRequests.
			handler.postDelayed(timeoutRunnable, 10000L);
		}

		public final void onResponse(final int responseCode, final String data, final String signature)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					// A reply that comes after the timeout has already removed the request fails
					// this check, so it isn't verified after the timeout has answered.
					if( pendingRequests.contains( request ) )
					{
						handler.removeCallbacks( timeoutRunnable );
						request.verify( publicKey, responseCode, data, signature );
						removeRequest( request );
					}
				}
			});
		}

		/**
		 * Lets the anonymous timeout Runnable reach the enclosing connection's methods.
		 */
		final LicenseServiceConnection outer()
		{
			return LicenseServiceConnection.this;
		}
	}
}
