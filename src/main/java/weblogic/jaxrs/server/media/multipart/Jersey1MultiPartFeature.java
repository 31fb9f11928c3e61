/*
 * Registers Jersey 1 multipart reading and writing on a JAX-RS server, along with form-data
 * parameter injection. configure adds the reader and writer only when they are not already
 * registered. It then installs HK2 binders that supply one shared MultiPartConfig and a Jersey 1
 * CloseableService, whose add calls are forwarded to the Jersey 2 CloseableService found through
 * the feature context's service locator.
 */
package weblogic.jaxrs.server.media.multipart;

import com.sun.jersey.multipart.MultiPartConfig;
import com.sun.jersey.multipart.impl.MultiPartReaderServerSide;
import com.sun.jersey.multipart.impl.MultiPartWriter;
import com.sun.jersey.spi.CloseableService;

import java.io.Closeable;

import javax.inject.Singleton;
import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.model.internal.FeatureContextWrapper;

@ConstrainedTo(RuntimeType.SERVER)
public final class Jersey1MultiPartFeature implements Feature
{
	@Override
	public boolean configure(FeatureContext context)
    {
		final Configuration config = context.getConfiguration();
        // Returning false when the feature is already enabled keeps a repeated configure call from
        // registering the providers and binders a second time.
        if (config.isEnabled(Jersey1MultiPartFeature.class))
        {
            return false;
        }

        // A reader or writer class that is already registered is not registered again.
        if (!config.isRegistered(MultiPartReaderServerSide.class))
        {
            context.register(MultiPartReaderServerSide.class);
        }
        if (!config.isRegistered(MultiPartWriter.class))
        {
            context.register(MultiPartWriter.class);
        }

        context.register(FormDataParamValueFactoryProvider.class);
        context.register(new FormDataParamValueFactoryProvider.InjectionResolverBinder());
        context.register(new MultiPartConfigBinder());
        context.register(new CloseableServiceBinder(context));

        return true;
    }

    // Exposes the Jersey 1 CloseableService by delegating to the Jersey 2 one.
    private class CloseableServiceBinder extends AbstractBinder
    {
        private final ServiceLocator locator;

    	private CloseableServiceBinder(FeatureContext context)
    	{
    		// The context must be a FeatureContextWrapper, otherwise this cast throws
    		// ClassCastException while the feature is being configured.
    		this.locator = ((FeatureContextWrapper) context).getServiceLocator();
    	}

    	@Override
        protected void configure()
        {
            bindFactory(new Factory<CloseableService>() {
                @Override
                public CloseableService provide()
                {
                    return new CloseableService()
                    {
                        @Override
                        public void add(Closeable closeable)
                        {
                            // The Jersey 2 service is looked up on each add rather than when the
                            // adapter is built, so the singleton adapter reaches whatever instance
                            // the locator returns at the time of the call.
                            locator.getService(org.glassfish.jersey.server.CloseableService.class).add(closeable);
                        }
                    };
                }

                @Override
                public void dispose(CloseableService instance)
                {
                }
            }).in(Singleton.class).to(CloseableService.class);

        }
    }

    private class MultiPartConfigBinder extends AbstractBinder
    {
    	@Override
        protected void configure()
        {
            bindFactory(new Factory<MultiPartConfig>() {
                @Override
                public MultiPartConfig provide()
                {
                    // This is a default configuration, and Singleton scope makes every injection
                    // point share this one instance.
                    return new MultiPartConfig();
                }

                @Override
                public void dispose(MultiPartConfig instance)
                {
                }
            }).in(Singleton.class).to(MultiPartConfig.class);
        }
    }
}
