/*
 * Supplies HttpClient with NTLM schemes whose messages are built by jcifs; each newInstance wraps
 * a fresh JCIFSEngine in an NTLMScheme. The engine builds the Base64 Type 1 negotiation message.
 * From the server's Base64 Type 2 challenge it builds the Type 3 response with the given
 * credentials. Each step is logged through the dispatcher, with the password masked.
 */
package ocs.core;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM authentication scheme backed by jcifs.
 */
public class NTLMSchemeFactory implements AuthSchemeFactory
{
	private RequestDispatcher dispatcher;
	
	public NTLMSchemeFactory(RequestDispatcher dispatcher)
	{
		this.dispatcher=dispatcher;
	}

	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		dispatcher.log("NTLMSchemeFactory.newInstance("+params+")");
		return new NTLMScheme(new JCIFSEngine());
	}

	public class JCIFSEngine implements NTLMEngine
	{
		@Override
		public String generateType1Msg(String domain, String workstation) throws NTLMEngineException
		{
			dispatcher.log("NTLMSchemeFactory.generateType1Msg("+domain+", "+workstation+")");
			// Any Throwable, including a jcifs class that cannot be loaded, is turned into
			// NTLMEngineException, so callers only ever see that type.
			try
			{
				Type1Message t1m = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
				return Base64.encode(t1m.toByteArray());
			}
			catch (Throwable t)
			{
				dispatcher.log("NTLM authentication not available");
				throw new NTLMEngineException("NTLM authentication not available", t);
			}
		}
		@Override
		public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException
		{
			dispatcher.log("NTLMSchemeFactory.generateType3Msg("+username+", ****, "+domain+", "+workstation+", "+challenge+")");
			// A null domain is refused before the challenge is decoded.
			if (domain==null) throw new NTLMEngineException("Domain cannot be null");
			try
			{
		        Type2Message t2m;
		        // A challenge that does not decode as Type 2 throws "Invalid Type2 message", but
		        // the outer catch then wraps that exception as "not available".
		        try
		        {
		            t2m = new Type2Message(Base64.decode(challenge));
		        }
		        catch (IOException ex)
		        {
		            throw new NTLMEngineException("Invalid Type2 message", ex);
		        }
		        // The response flags are derived from the challenge's own flags.
		        Type3Message t3m = new Type3Message(t2m, password, domain, username, workstation, Type3Message.getDefaultFlags(t2m));
		        return Base64.encode(t3m.toByteArray());
			}
			catch (Throwable t)
			{
				dispatcher.log("NTLM authentication not available");
				throw new NTLMEngineException("NTLM authentication not available", t);
			}
		}
	}
}
