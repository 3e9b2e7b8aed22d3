/*
 * Base for parsers that read XML through JAXB into a model of type T and write a model back to
 * XML. parse can first validate the raw text against the subclass's schemas, and only if that
 * records no error does it unmarshal a second reader from the same factory and, when validating,
 * hand the result to validateModel. Problems are collected into the returned Status instead of
 * being thrown, and the parsed model is kept in a field read by getModel. Subclasses supply the
 * JAXB context, the schema sources and the model checks.
 */
package com.ibm.mfp.push.server.notification.sms;

import com.ibm.mfp.push.server.common.ReaderFactory;
import com.ibm.mfp.push.server.common.Status;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AbstractParser<T> {

    /**
     * Set by each successful unmarshal; keeps its previous value, or null, when parsing stops
     * before that point.
     */
    private T model;

    public Status parse(ReaderFactory readerFactory) {
        // Parses without schema or model validation.
        return parse(readerFactory, false);
    }

    /**
     * Parse steps run in order: schema validation if requested, then unmarshalling, then model
     * checks if requested; each step adds to the same Status.
     */
    @SuppressWarnings("unchecked")
    public Status parse(ReaderFactory readerFactory, boolean validate) {

        Status status = new Status(Status.Severity.SUCCESS);

        try {

            if (validate) {
                Reader validateReader = null;
                try {
                    // The factory is asked for two readers because validation consumes this one; a
                    // new reader is opened for unmarshalling.
                    validateReader = readerFactory.getReader();
                    validateBySchema(validateReader, status);
                } finally {
                    IOUtils.closeQuietly(validateReader);
                }
            }

            // If schema validation recorded an error, unmarshalling is skipped and the model keeps
            // its previous value.
            if (!status.isError()) {

                Reader reader = null;
                try {
                    JAXBContext createJAXBContext = createJAXBContext();
                    Unmarshaller unmarshaller = createJAXBContext.createUnmarshaller();

                    reader = readerFactory.getReader();

                    // External entities and DTDs are not loaded
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    // Namespace awareness lets the unmarshaller match elements by their
                    // namespace-qualified names.
                    parserFactory.setNamespaceAware(true);
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(reader));

                    // The root is expected as a JAXBElement whose value is the model.
                    JAXBElement<T> element = (JAXBElement<T>) unmarshaller.unmarshal(source);

                    model = element.getValue();

                    if (validate) {
                        validateModel(status);
                    }

                } catch (JAXBException e) {
                    status.add(Status.createStatus(e));
                } catch (SAXException e) {
                    status.add(Status.createStatus(e));
                } catch (ParserConfigurationException e) {
                    // Parser configuration failures are wrapped in a SAXException before being
                    // recorded, so they are reported like parse errors.
                    status.add(Status.createStatus(new SAXException(e)));
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }

        } catch (IOException e) {
            // An IOException from getReader for either reader lands here, after the inner finally
            // blocks have closed whatever was opened.
            status.add(Status.createStatus(e));
        }

        return status;
    }

    private void validateBySchema(Reader reader, Status status) {

        try {
            // Uses the W3C XML Schema language; every source from getSchemaSources is combined
            // into one Schema.
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            StreamSource[] schemaSources = getSchemaSources();

            Schema schema = sf.newSchema(schemaSources);
            Validator validator = schema.newValidator();
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            // The handler records problems instead of throwing, so validation can go on past an
            // error and report several of them in one Status.
            validator.setErrorHandler(new SchemaValidationErrorHandler(status));

            StreamSource source = new StreamSource(reader);
            validator.validate(source);

        } catch (SAXException e) {
            status.add(Status.createStatus(e));
        } catch (IOException e) {
            status.add(Status.createStatus(e));
        }
    }

    protected abstract JAXBContext createJAXBContext() throws JAXBException;

    protected abstract StreamSource[] getSchemaSources();

    protected abstract void validateModel(Status status);

    /**
     * Records each schema problem in the shared Status: errors and fatal errors with
     * createStatus's default severity, warnings with WARNING severity.
     */
    private static class SchemaValidationErrorHandler implements ErrorHandler {

        private final Status status;

        private SchemaValidationErrorHandler(Status status) {
            this.status = status;
        }

        public void error(SAXParseException e) throws SAXException {
            status.add(Status.createStatus(e));
        }

        public void fatalError(SAXParseException e) throws SAXException {
            status.add(Status.createStatus(e));
        }

        public void warning(SAXParseException e) throws SAXException {
            status.add(Status.createStatus(Status.Severity.WARNING, e));
        }
    }

    public T getModel() {
        return this.model;
    }

    /**
     * Wraps obj in a JAXBElement with a root name that has no namespace, so its class need not be
     * annotated as a root element, and returns indented XML. Example: rootElementName "gateway"
     * yields a document whose root tag is gateway.
     */
    @SuppressWarnings("unchecked")
    public String marshall(T obj, String rootElementName) throws JAXBException {

        JAXBContext createJAXBContext = createJAXBContext();
        Marshaller marshaller = createJAXBContext.createMarshaller();
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);

        StringWriter writer = new StringWriter();

        JAXBElement<T> element = new JAXBElement<>(
                new QName(rootElementName),
                (Class<T>) obj.getClass(),
                obj);

        marshaller.marshal(element, writer);

        return writer.toString();
    }
}
