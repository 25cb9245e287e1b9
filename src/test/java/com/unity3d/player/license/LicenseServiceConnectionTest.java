/*
 * Tests LicenseServiceConnection, LicenseRequest and the binder stubs on Robolectric. Static
 * helpers make throwaway RSA keys and install a licensing service that a bind to the service
 * action reaches; HostExample reuses them. Each test gets a fresh connection keyed with a new
 * public key. Its callback appends allow or deny to a queue that the assertions read or wait on.
 */
package com.unity3d.player.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith( RobolectricTestRunner.class )
public class LicenseServiceConnectionTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A blocking queue, so tests can wait with a timeout for an answer given on another thread;
	 * its toString lists answers in arrival order.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final LicenseCallback callback = new LicenseCallback()
	{
		public void allow()
		{
			answers.add( "allow" );
		}

		public void deny()
		{
			answers.add( "deny" );
		}
	};
	private KeyPair keys;
	private LicenseServiceConnection connection;

	/**
	 * Installs a licensing service on Robolectric's device, as the player would find it.
	 */
	public static void installService( IBinder service ) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The component is always named after RefusingLicensingService, whatever binder is passed;
		// only the binder handed back on bind comes from the argument.
		ComponentName name = new ComponentName( app, RefusingLicensingService.class );
		ShadowPackageManager packageManager = shadowOf( app.getPackageManager() );
		packageManager.addServiceIfNotPresent( name );
		// The filter matches the action the connection binds with, so the connection's intent
		// resolves to this component.
		packageManager.addIntentFilterForService( name, new IntentFilter( new String( LicenseServiceConnection.serviceActionBytes ) ) );
		shadowOf( app ).setComponentNameAndServiceForBindService( name, service );
	}

	/**
	 * A throwaway key: its public half is what the connection needs.
	 */
	public static KeyPair throwawayKeys() throws Exception
	{
		// A new RSA pair on each call, with the provider's default size.
		return KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
	}

	public static String encoded( KeyPair keys )
	{
		// The public key's X.509 encoding in standard Base64, the form the connection's
		// constructor takes.
		return Base64.getEncoder().encodeToString( keys.getPublic().getEncoded() );
	}

	@Before
	public void setUp() throws Exception
	{
		keys = throwawayKeys();
		connection = new LicenseServiceConnection( app, new LicensePolicy(), encoded( keys ) );
	}

	@After
	public void tearDown()
	{
		// Unbinds and ends the handler thread, so threads don't pile up from test to test.
		connection.shutdown();
	}

	// Answers come on the connection's own thread, after the main looper hands them on.
	private static boolean eventually( BooleanSupplier condition ) throws InterruptedException
	{
		// Up to 100 rounds of idling and a 50 ms sleep, about five seconds, before giving up and
		// returning the final check.
		for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 50 );
		}
		return condition.getAsBoolean();
	}

	private void installSilentService() throws Exception
	{
		// Takes every check and never answers, for the timeout and shutdown tests.
		installService( new LicensingService.LicensingServiceStub()
		{
			public void checkLicense( long nonce, String packageName, LicenseResultCallback listener )
			{
			}
		} );
	}

	@Test
	public void refusingServiceIsDeniedAndUnbound() throws Exception
	{
		installService( new RefusingLicensingService().onBind( null ) );
		connection.checkLicense( callback );
		// The connection itself must show among the unbound connections once the answer is in.
		assertTrue( eventually( () -> shadowOf( app ).getUnboundServiceConnections().contains( connection ) ) );
		assertEquals( "[deny]", answers.toString() );
	}

	@Test
	public void noLicensingServiceIsDenied()
	{
		// No service is installed, so deny must arrive at once, without idling the looper.
		connection.checkLicense( callback );
		assertEquals( "[deny]", answers.toString() );
	}

	@Test
	public void unansweredCheckIsDeniedAfterTenSeconds() throws Exception
	{
		installSilentService();
		connection.checkLicense( callback );
		// Idling lets the bind complete and the check be sent, which starts the wait for an
		// answer.
		shadowOf( Looper.getMainLooper() ).idle();
		ShadowSystemClock.advanceBy( Duration.ofSeconds( 9 ) );
		// The clock is moved by hand: nine seconds must leave the check pending, and the tenth
		// must bring deny, which gets up to five real seconds to cross threads.
		assertNull( answers.poll( 300, TimeUnit.MILLISECONDS ) );
		ShadowSystemClock.advanceBy( Duration.ofSeconds( 1 ) );
		assertEquals( "deny", answers.poll( 5, TimeUnit.SECONDS ) );
	}

	@Test( expected = IllegalArgumentException.class )
	public void malformedPublicKeyIsRefused()
	{
		// A string that is not an encoded public key must make the constructor throw.
		new LicenseServiceConnection( app, new LicensePolicy(), "bm90IGEga2V5" );
	}

	@Test
	public void shutdownUnbindsAndEndsTheHandlerThread() throws Exception
	{
		installSilentService();
		connection.checkLicense( callback );
		shadowOf( Looper.getMainLooper() ).idle();
		List<Thread> handlerThreads = new ArrayList<>();
		// The connection's handler thread is found by its name, the app's package name.
		for( Thread thread : Thread.getAllStackTraces().keySet() )
			if( thread.getName().equals( app.getPackageName() ) )
				handlerThreads.add( thread );
		assertFalse( handlerThreads.isEmpty() );
		connection.shutdown();
		assertTrue( shadowOf( app ).getUnboundServiceConnections().contains( connection ) );
		for( Thread thread : handlerThreads )
		{
			// Each such thread must end within five seconds of shutdown.
			thread.join( 5000 );
			assertFalse( thread.isAlive() );
		}
	}

	@Test
	public void answersCountOnlyWhenTheirSignatureAndFieldsMatchTheRequest() throws Exception
	{
		final List<Integer> told = new ArrayList<>();
		// Records each code the policy is told, showing which answers got past validation.
		LicensePolicy policy = new LicensePolicy()
		{
			@Override
			public void processResponse( int responseCode, String data )
			{
				told.add( responseCode );
				super.processResponse( responseCode, data );
			}
		};
		LicenseRequest request = new LicenseRequest( policy, new ResponseValidator(), callback, 42, "a.game", "7" );
		String answer = LicensePolicy.NOT_LICENSED + "|42|a.game|7|user|1700000000:extra";
		String otherNonce = LicensePolicy.NOT_LICENSED + "|43|a.game|7|user|1700000000";
		// Signature is over a different string than the signed data, so validation fails: deny,
		// and the policy is not told.
		request.verify( keys.getPublic(), LicensePolicy.LICENSED, LicensePolicy.LICENSED + "|42|a.game|7|user|1700000000", sign( answer ) );
		// Correctly signed, but nonce 43 differs from the request's 42: deny, policy not told.
		request.verify( keys.getPublic(), LicensePolicy.NOT_LICENSED, otherNonce, sign( otherNonce ) );
		// Valid: ":extra" is dropped before the split, leaving 6 fields that match, so the policy
		// is told NOT_LICENSED and, not allowing access, gives deny.
		request.verify( keys.getPublic(), LicensePolicy.NOT_LICENSED, answer, sign( answer ) );
		// Code 4 is none of the three license codes, so validation is skipped even with nulls; the
		// policy is told 4 and denies.
		request.verify( keys.getPublic(), 0x4, null, null );
		assertEquals( "[" + LicensePolicy.NOT_LICENSED + ", 4]", told.toString() );
		assertEquals( "[deny, deny, deny, deny]", answers.toString() );
	}

	private String sign( String data ) throws Exception
	{
		// Produces the form ResponseValidator checks: SHA1withRSA over the UTF-8 bytes, in
		// standard Base64.
		Signature signer = Signature.getInstance( "SHA1withRSA" );
		signer.initSign( keys.getPrivate() );
		signer.update( data.getBytes( "UTF-8" ) );
		return Base64.getEncoder().encodeToString( signer.sign() );
	}

	@Test
	public void binderCallsKeepTheirWireFormat() throws Exception
	{
		final List<Object> received = new ArrayList<>();
		LicenseResultCallback.LicenseResultStub listener = new LicenseResultCallback.LicenseResultStub()
		{
			public void onResponse( int responseCode, String signedData, String signature )
			{
				received.add( responseCode + " " + signedData + " " + signature );
			}
		};
		// Stands for the remote end, recording what the proxy wrote in order: nonce and package,
		// then the listener's binder.
		android.os.Binder remoteService = new android.os.Binder()
		{
			@Override
			protected boolean onTransact( int code, Parcel data, Parcel reply, int flags )
			{
				data.enforceInterface( LicensingService.LicensingServiceStub.DESCRIPTOR );
				received.add( data.readLong() + " " + data.readString() );
				received.add( data.readStrongBinder() );
				return true;
			}
		};
		// A plain Binder has no local LicensingService attached, so asInterface returns a Proxy
		// that transacts with it.
		LicensingService.LicensingServiceStub.asInterface( remoteService ).checkLicense( 42, "a.game", listener );
		Parcel answer = Parcel.obtain();
		answer.writeInterfaceToken( LicenseResultCallback.LicenseResultStub.DESCRIPTOR );
		answer.writeInt( 1 );
		answer.writeString( "data" );
		answer.writeString( "signature" );
		// Rewinds so the stub reads from the start, as it would a received parcel.
		answer.setDataPosition( 0 );
		// Binder.transact on the stub runs onTransact in-process, so onResponse records before the
		// assertion.
		listener.transact( IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY );
		// The binder read back is the listener itself, since both ends are in one process.
		assertEquals( "[42 a.game, " + listener + ", 1 data signature]", received.toString() );
	}
}
