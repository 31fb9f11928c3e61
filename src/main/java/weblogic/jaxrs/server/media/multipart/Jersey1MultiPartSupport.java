/*
 * Found automatically on the server side, this registers Jersey1MultiPartFeature unless that
 * feature is already enabled, so multipart support is active without the application registering
 * it.
 */
package weblogic.jaxrs.server.media.multipart;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable;

@ConstrainedTo(RuntimeType.SERVER)
public final class Jersey1MultiPartSupport implements ForcedAutoDiscoverable
{
	@Override
	public void configure(FeatureContext context)
	{
		Configuration config = context.getConfiguration();
        if (!config.isEnabled(Jersey1MultiPartFeature.class))
        {
            context.register(Jersey1MultiPartFeature.class);
        }
	}
}
