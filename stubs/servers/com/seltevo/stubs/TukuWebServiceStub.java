// Stand-in for the tuku web service (the app's own .NET SOAP service at the settings' server
// address, which can't be had here): an HTTP server on this machine that reads each SOAP request
// and answers the operations that the app calls, in the .NET shape (XResponse holding XResult),
// from an in-memory store of users, layouts, data queries and speech files, keeping what it is sent.
// The IceSoap tasks call it in the namespace http://www.seltevo.com/, the ksoap2 calls (and the
// speech service's ParseImmidiateSingle) in http://www.soapservice.example/. An operation it does
// not know, or a SOAPAction that doesn't name the body's operation, gets a SOAP Fault (HTTP 500).
package com.seltevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class TukuWebServiceStub {
    public static final String TUKU_NS = "http://www.seltevo.com/";
    public static final String SERVICE_NS = "http://www.soapservice.example/";

    /** A user of the service; while authCode is set the user must still authenticate with it. */
    public static class User {
        public String password;
        public String email;
        public String authCode;
    }

    /** A field of a layout or data query. */
    public static class Field {
        final String name, speechName, dataType, culture;
        final boolean required;
        final long updateTime;
        final String[] allowedValues;

        public Field(String name, String speechName, String dataType, boolean required, String culture,
                     long updateTime, String... allowedValues) {
            this.name = name;
            this.speechName = speechName;
            this.dataType = dataType;
            this.required = required;
            this.culture = culture;
            this.updateTime = updateTime;
            this.allowedValues = allowedValues;
        }
    }

    /** A layout or data query of a user; a query's records (field name to value) answer its submits. */
    public static class Form {
        public final String id, name;
        public boolean autoRepeat, supportsUpdate;
        final List<Field> fields;
        final List<Map<String, String>> records = new ArrayList<>();

        Form(String id, String name, Field... fields) {
            this.id = id;
            this.name = name;
            this.fields = Arrays.asList(fields);
        }

        public Form addRecord(String... namesAndValues) {
            Map<String, String> record = new HashMap<>();
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                record.put(namesAndValues[i], namesAndValues[i + 1]);
            }
            records.add(record);
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, List<Form>> layouts = new HashMap<>();
    private final Map<String, List<Form>> queries = new HashMap<>();
    /** Language code ("en-US") to text to {file, update time}. */
    private final Map<String, Map<String, Object[]>> speechFiles = new TreeMap<>();
    private final List<String> submitted = new ArrayList<>();
    private final List<String> deviceIds = new ArrayList<>();

    public TukuWebServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service's address, to be put in the server address setting as it is. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tukwebservice.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User addUser(String name, String password, String email) {
        User user = new User();
        user.password = password;
        user.email = email;
        users.put(name, user);
        return user;
    }

    public synchronized User getUser(String name) {
        return users.get(name);
    }

    public synchronized Form addLayout(String user, String id, String name, Field... fields) {
        return add(layouts, user, new Form(id, name, fields));
    }

    public synchronized Form addQuery(String user, String id, String name, Field... fields) {
        return add(queries, user, new Form(id, name, fields));
    }

    public synchronized void putSpeechFile(String text, String lang, byte[] file, long updateTime) {
        speechFiles.computeIfAbsent(lang, k -> new HashMap<>()).put(text, new Object[]{file, updateTime});
    }

    /** The submits kept, in order, e.g. "SubmitUserInputForLayout bob L1 en-US {Colour=[red]}". */
    public synchronized List<String> getSubmitted() {
        return new ArrayList<>(submitted);
    }

    /** The DeviceUniqueId of each ParseImmidiateSingle call, in order. */
    public synchronized List<String> getDeviceIds() {
        return new ArrayList<>(deviceIds);
    }

    private static Form add(Map<String, List<Form>> forms, String user, Form form) {
        forms.computeIfAbsent(user, k -> new ArrayList<>()).add(form);
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
            Element request = child(child(envelope, "Body"), null);
            String op = request.getLocalName();
            String ns = request.getNamespaceURI();
            String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            if (!soapAction.equals(ns + op)) {
                throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + soapAction);
            }
            String result = answer(ns + op, request);
            body = "<" + op + "Response xmlns=\"" + ns + "\">"
                    + (result == null ? "" : "<" + op + "Result>" + result + "</" + op + "Result>") + "</" + op + "Response>";
        } catch (Exception e) {
            status = 500;
            // Every failure gets faultcode soap:Client in this stub, including an exception raised
            // inside an operation, such as an unknown query id from queryAnswer. An ASP.NET web
            // service instead reports an exception thrown inside its web method with soap:Server.
            body = "<soap:Fault><faultcode>soap:Client</faultcode>" + el("faultstring", e.toString()) + "</soap:Fault>";
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ConradConnectStub.send(exchange, status, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>");
    }

    /** The inner XML of the operation's Result element, or null for no Result. */
    private synchronized String answer(String action, Element r) {
        switch (action) {
            case SERVICE_NS + "Login2": {
                User user = users.get(text(r, "TukUserName"));
                return user == null || !user.password.equals(text(r, "TukPassword")) ? "Failed"
                        : user.authCode != null ? "RequireAuthentication" : "Success";
            }
            case SERVICE_NS + "CreateNewUser":
                return String.valueOf(addNewUser(text(r, "name"), text(r, "sf_password"), text(r, "email")) != null);
            case TUKU_NS + "RegisterNewSFUser": {
                User user = addNewUser(text(r, "tukUserName"), text(r, "password"), null);
                if (user != null) {
                    user.authCode = text(r, "AuthenticationUri");
                }
                return String.valueOf(user != null);
            }
            case SERVICE_NS + "CompleteAuthentication": {
                User user = users.get(text(r, "TukUserName"));
                if (user == null || user.authCode == null || !user.authCode.equals(text(r, "AuthenticationUri"))) {
                    return "Failed";
                }
                user.authCode = null;
                return "Success";
            }
            case TUKU_NS + "ChangePasswordForUser": {
                User user = users.get(text(r, "tukUserName"));
                if (user == null || !user.password.equals(text(r, "CurPassword"))) {
                    return "false";
                }
                user.password = text(r, "NewPassword");
                return "true";
            }
            case TUKU_NS + "ResetPasswordForUser":
                return String.valueOf(users.containsKey(text(r, "tukUserName")));
            case TUKU_NS + "GetLayoutsForUser":
                return forms(layouts, text(r, "tukLogin"), true);
            case TUKU_NS + "Query_GetQueriesForUser":
                return forms(queries, text(r, "tukUserName"), false);
            case SERVICE_NS + "SubmitUserInput": {
                String input = text(r, "userInput");
                if (input == null || input.trim().isEmpty()) {
                    return "ParsingError";
                }
                submitted.add("SubmitUserInput " + text(r, "sfLogin") + " " + input);
                return "Success";
            }
            case SERVICE_NS + "SubmitUserInputDetails": {
                Map<String, List<String>> items = items(r);
                if (items.isEmpty()) {
                    return "ParsingError";
                }
                submitted.add("SubmitUserInputDetails " + text(r, "sfLogin") + " " + items);
                return "Success";
            }
            case TUKU_NS + "SubmitUserInputForLayout": {
                String user = text(r, "sfLogin");
                if (find(layouts, user, text(r, "LayoutId")) == null) {
                    return "false";
                }
                submitted.add("SubmitUserInputForLayout " + user + " " + text(r, "LayoutId") + " " + text(r, "Lang") + " " + items(r));
                return "true";
            }
            case TUKU_NS + "Query_SubmitQueryForUser":
                return queryAnswer(text(r, "tukUserName"), text(r, "QueryId"), items(r));
            case TUKU_NS + "GetSpeechFile": {
                Object[] file = speechFiles.getOrDefault(text(r, "Lang"), new HashMap<>()).get(text(r, "Text"));
                return file == null ? null : el("File", Base64.getEncoder().encodeToString((byte[]) file[0]))
                        + el("Lang", text(r, "Lang")) + el("Text", text(r, "Text")) + el("UpdateTime", file[1]);
            }
            case TUKU_NS + "GetSupportedLanguages": {
                StringBuilder sb = new StringBuilder();
                for (String lang : speechFiles.keySet()) {
                    Locale locale = Locale.forLanguageTag(lang);
                    String code6 = locale.getISO3Language() + (locale.getCountry().isEmpty() ? "" : "-" + locale.getISO3Country());
                    sb.append("<LangData>").append(el("Code4", lang)).append(el("Code6", code6))
                            .append(el("DisplayName", locale.getDisplayName(Locale.ENGLISH))).append("</LangData>");
                }
                return sb.toString();
            }
            case SERVICE_NS + "ParseImmidiateSingle":
                return parseImmediateSingle(r);
            default:
                throw new IllegalArgumentException("Unknown operation: " + action);
        }
    }

    private User addNewUser(String name, String password, String email) {
        return name == null || users.containsKey(name) ? null : addUser(name, password, email);
    }

    private static Form find(Map<String, List<Form>> forms, String user, String id) {
        for (Form form : forms.getOrDefault(user, new ArrayList<>())) {
            if (form.id.equals(id)) {
                return form;
            }
        }
        return null;
    }

    /** A user's layouts (LayoutInfo) or data queries (QueryInfo), as the task result classes read them. */
    private static String forms(Map<String, List<Form>> forms, String user, boolean layout) {
        StringBuilder sb = new StringBuilder();
        for (Form form : forms.getOrDefault(user, new ArrayList<>())) {
            sb.append(layout ? "<LayoutInfo>" + el("LayoutId", form.id) + el("LayoutName", form.name)
                    : "<QueryInfo>" + el("QueryId", form.id) + el("QueryName", form.name));
            sb.append(layout ? "<Fields>" : "<QueryFields>");
            for (int i = 0; i < form.fields.size(); i++) {
                Field f = form.fields.get(i);
                String common = el("FieldName", f.name) + el("FieldSpeechName", f.speechName) + el("Order", i + 1)
                        + el("LabelCultureString", f.culture);
                if (layout) {
                    StringBuilder allowed = new StringBuilder();
                    for (String value : f.allowedValues) {
                        allowed.append(el("string", value));
                    }
                    sb.append("<TkUserDialogField_1>").append(el("DataType", f.dataType)).append(common)
                            .append("<AllowedValues>").append(allowed).append("</AllowedValues>")
                            .append(el("Required", f.required)).append(el("SpeechFileUpdateTime", f.updateTime))
                            .append("</TkUserDialogField_1>");
                } else {
                    sb.append("<QueryField>").append(common).append(el("SpeechCacheLastUpdateTime", f.updateTime)).append("</QueryField>");
                }
            }
            sb.append(layout ? "</Fields>" + el("IsAutoRepeat", form.autoRepeat) + el("IsSupportUpdate", form.supportsUpdate)
                    + "</LayoutInfo>" : "</QueryFields></QueryInfo>");
        }
        return sb.toString();
    }

    /** The fields of each record of the query that has one of the submitted values for every submitted key. */
    private String queryAnswer(String user, String queryId, Map<String, List<String>> items) {
        Form query = find(queries, user, queryId);
        if (query == null) {
            throw new IllegalArgumentException("No query " + queryId + " for " + user);
        }
        submitted.add("Query_SubmitQueryForUser " + user + " " + queryId + " " + items);
        StringBuilder sb = new StringBuilder("<Fields>");
        for (Map<String, String> record : query.records) {
            boolean match = true;
            for (Map.Entry<String, List<String>> item : items.entrySet()) {
                match &= item.getValue().contains(record.get(item.getKey()));
            }
            for (Field f : match ? query.fields : new ArrayList<Field>()) {
                sb.append("<QueryFieldResult>").append(el("FieldCultureString", f.culture)).append(el("FieldName", f.name))
                        .append(el("FieldValue", record.get(f.name))).append("</QueryFieldResult>");
            }
        }
        return sb.append("</Fields>").toString();
    }

    /** Picks the possible values that a user value names as whole words, regardless of case. */
    private String parseImmediateSingle(Element r) {
        deviceIds.add(text(r, "DeviceUniqueId"));
        StringBuilder sb = new StringBuilder("<Values>");
        for (String possible : strings(child(r, "possibleValues"))) {
            Pattern words = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(possible) + "(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            for (String said : strings(child(r, "userValues"))) {
                if (words.matcher(said).find()) {
                    sb.append("<ParsedFieldValue>").append(el("ParsedValue", possible)).append("</ParsedFieldValue>");
                    break;
                }
            }
        }
        return sb.append("</Values>").toString();
    }

    /** The UserInputItems under the request's "input": each Key with its Values. */
    private static Map<String, List<String>> items(Element request) {
        Map<String, List<String>> items = new LinkedHashMap<>();
        Element input = child(request, "input");
        for (Node n = input == null ? null : input.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                items.put(text((Element) n, "Key"), strings(child((Element) n, "Values")));
            }
        }
        return items;
    }

    private static List<String> strings(Element array) {
        List<String> values = new ArrayList<>();
        for (Node n = array == null ? null : array.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                values.add(n.getTextContent());
            }
        }
        return values;
    }

    /** The first child element with this local name (any when null), or null. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element child = child(parent, localName);
        return child == null ? null : child.getTextContent();
    }

    private static String el(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return value == null ? "<" + name + " xsi:nil=\"true\" />" : "<" + name + ">" + text + "</" + name + ">";
    }
}
