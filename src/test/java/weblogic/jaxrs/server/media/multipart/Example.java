/*
 * Sample JAX-RS application with two POST resources, plus a main method that starts it on the JDK
 * HTTP server at the URI from the first argument or a default local one.
 */
package weblogic.jaxrs.server.media.multipart;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.multipart.MultiPart;

import java.net.URI;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Example application: one resource using Jersey 1 multipart types.
 */
@Path("/")
public class Example
{
    @POST
    @Path("upload")
    public String upload(@FormDataParam("file") String text, @FormDataParam("file") FormDataContentDisposition file,
        @FormDataParam("note") @DefaultValue("none") String note)
    {
        // Both parameters read the same "file" part, as text and as its disposition; note is
        // "none" when the form has no note part.
        return file.getFileName() + ": " + text + ", " + note;
    }

    @POST
    @Path("echo")
    @Produces("multipart/mixed")
    public MultiPart echo(MultiPart multiPart)
    {
        // Returned unchanged, the parsed parts are written back as multipart/mixed.
        return multiPart;
    }

    public static void main(String[] args)
    {
        URI uri = URI.create(args.length > 0 ? args[0] : "http://localhost:8080/");
        JdkHttpServerFactory.createHttpServer(uri, new ResourceConfig(Example.class));
    }
}
