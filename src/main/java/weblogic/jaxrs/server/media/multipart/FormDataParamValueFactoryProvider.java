/*
 * Turns parts of a multipart/form-data request into values for Jersey 1 @FormDataParam parameters
 * and, through the resolver, fields. createValueFactory fixes the element type and an optional
 * string extractor once per parameter. The returned factory runs per request: it parses the entity
 * into a FormDataMultiPart cached on the request, then maps the parts with the annotated name.
 */
package weblogic.jaxrs.server.media.multipart;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.internal.util.ReflectionHelper;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.server.internal.inject.AbstractContainerRequestValueFactory;
import org.glassfish.jersey.server.internal.inject.AbstractValueFactoryProvider;
import org.glassfish.jersey.server.internal.inject.MultivaluedParameterExtractor;
import org.glassfish.jersey.server.internal.inject.MultivaluedParameterExtractorProvider;
import org.glassfish.jersey.server.internal.inject.ParamInjectionResolver;
import org.glassfish.jersey.server.model.Parameter;

/**
 * Values of Jersey 1 {@link FormDataParam} parameters and fields.
 */
public final class FormDataParamValueFactoryProvider extends AbstractValueFactoryProvider
{
    @Inject
    public FormDataParamValueFactoryProvider(MultivaluedParameterExtractorProvider extractors, ServiceLocator locator)
    {
        // Only parameters whose source Jersey reports as UNKNOWN are offered here; the check below
        // narrows them to the Jersey 1 annotation.
        super(extractors, locator, Parameter.Source.UNKNOWN);
    }

    @Override
    protected Factory<?> createValueFactory(Parameter parameter)
    {
        if (!(parameter.getSourceAnnotation() instanceof FormDataParam))
        {
            // Null means this provider gives no value, leaving the parameter to others.
            return null;
        }
        String name = parameter.getSourceName();
        Class<?> rawType = parameter.getRawType();
        boolean all = rawType == List.class || rawType == Collection.class;
        // For List<String> or Collection<String> the element class String is used; any other raw
        // type is one value.
        Class<?> type = all ? ReflectionHelper.getGenericTypeArgumentClasses(parameter.getType()).get(0) : rawType;
        MultivaluedParameterExtractor<?> extractor
            = type == FormDataBodyPart.class || type == FormDataContentDisposition.class ? null : get(parameter);
        return new AbstractContainerRequestValueFactory<Object>()
        {
            @Override
            public Object provide()
            {
                // The entity can be read once.
                String key = FormDataMultiPart.class.getName();
                if (getContainerRequest().getProperty(key) == null)
                {
                    // Kept as a request property so later parameters and fields of the same
                    // request reuse the parsed form instead of rereading the consumed stream.
                    getContainerRequest().setProperty(key, getContainerRequest().readEntity(FormDataMultiPart.class));
                }
                // A name with no parts gives an empty list, not null.
                List<FormDataBodyPart> parts = ((FormDataMultiPart) getContainerRequest().getProperty(key)).getFields()
                    .getOrDefault(name, new ArrayList<>());
                if (extractor != null)
                {
                    MultivaluedStringMap texts = new MultivaluedStringMap();
                    parts.forEach(part -> texts.add(name, part.getEntityAs(String.class)));
                    // With no parts the extractor falls back to the default, e.g. a missing note
                    // with @DefaultValue("none") gives "none".
                    return extractor.extract(texts);
                }
                Stream<Object> values = parts.stream().map(part -> type == FormDataBodyPart.class ? part
                    : type == FormDataContentDisposition.class ? part.getFormDataContentDisposition()
                    : part.getEntityAs(type));
                // Collections get every match, possibly none; single values get the first part or
                // null.
                return all ? values.collect(Collectors.toList()) : values.findFirst().orElse(null);
            }
        };
    }

    /**
     * Binds the resolver for {@link FormDataParam} fields.
     */
    public static final class InjectionResolverBinder extends AbstractBinder
    {
        @Override
        protected void configure()
        {
            // Bound as a singleton InjectionResolver<FormDataParam>, so HK2 uses it for fields
            // with that annotation.
            bind(Resolver.class).to(new TypeLiteral<InjectionResolver<FormDataParam>>() { }).in(Singleton.class);
        }
    }

    // HK2 refuses an anonymous resolver class.
    static final class Resolver extends ParamInjectionResolver<FormDataParam>
    {
        Resolver()
        {
            // Ties field injection to the factories this provider creates.
            super(FormDataParamValueFactoryProvider.class);
        }
    }
}
