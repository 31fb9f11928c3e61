/*
 * Drives requests through an in-memory Jersey 2 ApplicationHandler with a one-part form, checking
 * the example resources with auto-discovery disabled or the feature registered. The class also
 * serves as a resource whose field receives the part.
 */
package weblogic.jaxrs.server.media.multipart;

import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Posts a form through Jersey 2; as a resource, takes a part as a field.
 */
@Path("field")
public class Jersey1MultiPartFeatureTest
{
    /**
     * Static so the test can reach the part after the request ends.
     */
    private static FormDataBodyPart kept;

    @FormDataParam("file")
    private FormDataBodyPart part;

    @POST
    public String field()
    {
        kept = part;
        return part.getEntityAs(String.class);
    }

    private static String post(ResourceConfig config, String path) throws Exception
    {
        ContainerRequest request = new ContainerRequest(URI.create("/"), URI.create(path), "POST", null,
            new MapPropertiesDelegate());
        request.header("Content-Type", "multipart/form-data; boundary=b");
        // One part named file, with filename a.txt and body hi, between boundary b markers.
        String form = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nhi\r\n--b--";
        request.setEntityStream(new ByteArrayInputStream(form.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // get() waits until the response is written into out, which post returns as text.
        new ApplicationHandler(config).apply(request, out).get();
        return out.toString();
    }

    @Test
    public void forcedDiscoveryInstallsTheFeature() throws Exception
    {
        ResourceConfig config = new ResourceConfig(Example.class)
            .property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true);
        // The upload must still resolve with feature auto-discovery switched off.
        assertEquals("a.txt: hi, none", post(config, "/upload"));
    }

    @Test
    public void registeredFeatureEchoesMultiPart() throws Exception
    {
        ResourceConfig config = new ResourceConfig(Example.class).register(Jersey1MultiPartFeature.class);
        // Echoed parts come back under a generated boundary starting with Boundary, not the posted
        // b.
        assertTrue(post(config, "/echo").matches("(?s)--Boundary.*a.txt.*hi.*"));
    }

    @Test(expected = IllegalStateException.class)
    public void fieldGetsPartClosedAfterRequest() throws Exception
    {
        assertEquals("hi", post(new ResourceConfig(getClass()), "/field"));
        // Once the request is over the kept part can no longer be read, which the test expects as
        // IllegalStateException.
        kept.getEntityAs(String.class);
    }
}
