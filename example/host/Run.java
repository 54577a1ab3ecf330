/*
 * Stands in for the application server and the framework when a single class must run outside
 * them. main and run read a command line whose first plain word is the class and whose later words
 * are NAME=VALUE parameters or options. run binds the beans through start, builds the instance by
 * reflection and hands it to call. call picks a calling convention from the first type the target
 * matches, builds the matching event, and prints results to the stream or writes bodies to the
 * --out file. All database work goes through ConnectionFactory, so each run ends in a commit or
 * rollback there, and main releases it at the end.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.controller.event.ViewEventImpl;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.Settings;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IBinaryTransformer;
import com.ec.eccore.util.transform.IDocumentToStringTransformer;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.frmw.co.screens.model.web.IStreamUploader;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistributionBean;
import com.ec.frmw.report.screens.model.ejb.ReportServiceBean;
import com.ec.frmw.report.screens.model.ejb.ReportSetServiceBean;
import com.ec.frmw.scheduler.model.Schedule;
import com.ec.frmw.scheduler.model.ScheduleHistory;

/**
 * The example host: does the container's and the framework's part for one event. It opens the
 * database, binds the beans in JNDI, creates the named class and calls it the way the framework
 * would, commits (rolls back on an unchecked exception, as the container does) and prints what
 * came back.
 *
 * <pre>./run &lt;class&gt; [NAME=VALUE ...] [--doc event.xml] [--args screen-args.xml] [--out file] [--sql data.sql] [--scheduler schedule-no] [--search view]</pre>
 */
public final class Run {

    /**
     * NAME=VALUE pairs in command-line order; a repeated name keeps its last value. They become
     * event parameters, download or transformer parameters and request properties.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    /**
     * Event document from --doc; transformers also take it as their input, and it is printed after
     * an action runs.
     */
    private Document doc;
    private Document screenArgs;
    private File outFile;
    private File inFile;
    /**
     * When set, the action gets a SchedulerUserEvent for this schedule number instead of a plain
     * UserEvent.
     */
    private Integer scheduleNo;
    /**
     * View named by --search; when set, call runs the target's extra SQL against this view instead
     * of calling the target the usual way.
     */
    private String searchView;

    public static void main(String[] args) throws Exception {
        // With no arguments nothing runs, and exit status 2 marks the usage error.
        if (args.length == 0) {
            System.err.println("usage: ./run <class> [NAME=VALUE ...] [--doc event.xml] [--args screen-args.xml] [--out file] [--sql data.sql] [--scheduler schedule-no] [--search view]");
            System.exit(2);
        }
        // release runs even when the event throws, so the connection is given back before the
        // exception leaves main.
        try {
            run(args, System.out);
        } finally {
            ConnectionFactory.release();
        }
    }

    /** Binds the beans as the container would; called once per JVM. */
    public static synchronized void start() throws NamingException {
        // rebind replaces any earlier binding under the same name, so calling this again, as run
        // does for every event, leaves one fresh bean per name.
        InitialContext ctx = new InitialContext();
        ctx.rebind(ReportServiceBean.JNDI_GLOBAL_NAME, new ReportServiceBean());
        ctx.rebind(ReportSetServiceBean.JNDI_GLOBAL_NAME, new ReportSetServiceBean());
        ctx.rebind(MessageDistribution.JNDI_APP_NAME, new MessageDistributionBean());
        // A value already set on the command line wins; the settings value is used only when the
        // property is absent.
        if (System.getProperty("jboss.home.dir") == null && Settings.get("jboss.home.dir") != null) {
            System.setProperty("jboss.home.dir", Settings.get("jboss.home.dir")); // as the application server sets it
        }
    }

    /** Runs one event; the class name is the first argument. Returns what the class returned. */
    public static Object run(String[] args, PrintStream out) throws Exception {
        start();
        Run run = new Run();
        String className = null;
        // Options and plain words may come in any order. Each option takes the next argument, so
        // an option given last ends in ArrayIndexOutOfBoundsException. The first plain word is the
        // class, and every later one must contain '='; the name is the text before the first '='.
        // Example: X=a=b gives name X and value a=b.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--doc")) {
                run.doc = DocumentHelper.parseText(read(args[++i]));
            } else if (arg.equals("--args")) {
                run.screenArgs = DocumentHelper.parseText(read(args[++i]));
            } else if (arg.equals("--out")) {
                run.outFile = new File(args[++i]);
            } else if (arg.equals("--in")) {
                run.inFile = new File(args[++i]);
            } else if (arg.equals("--sql")) {
                // The SQL runs and commits at once, while the arguments are still being read, so
                // its rows are in place before the class is created.
                loadSql(read(args[++i]));
            } else if (arg.equals("--scheduler")) {
                run.scheduleNo = Integer.valueOf(args[++i]);
            } else if (arg.equals("--search")) {
                run.searchView = args[++i];
            } else if (className == null) {
                className = arg;
            } else {
                int eq = arg.indexOf('=');
                run.params.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        // With options but no class, any --sql has already been loaded and nothing else runs.
        if (className == null) {
            return null;
        }
        try {
            // The class needs a no-argument constructor that newInstance is allowed to call.
            Object result = run.call(Class.forName(className).getDeclaredConstructor().newInstance(), out);
            // The event's work is committed only after call has returned normally and printed its
            // output.
            ConnectionFactory.commit();
            return result;
        } catch (RuntimeException e) {
            ConnectionFactory.rollback();
            throw e;
        } catch (Exception e) {
            // As in the container, a checked (application) exception does not roll the event back.
            ConnectionFactory.commit();
            throw e;
        }
    }

    /** Runs the statements of a SQL file (separated by ';' at the end of a line) and commits. */
    public static void loadSql(String sql) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement()) {
            // Whole-line comments starting with -- are removed first. The text is then split only
            // at a ';' that ends a line, so a ';' in the middle of a line stays inside its
            // statement. Example: "insert a;\n-- x\ninsert b;" gives "insert a" and "insert b".
            for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                // Pieces that are empty or only whitespace are skipped.
                if (!statement.trim().isEmpty()) {
                    st.execute(statement.trim());
                }
            }
        }
        ConnectionFactory.commit();
    }

    /**
     * Checks the target against the supported types in a fixed order and uses the first match, so
     * a class that implements several of them is called as the earliest. Whatever a branch returns
     * is what run returns to its caller.
     */
    private Object call(Object target, PrintStream out) throws Exception {
        if (target instanceof AbstractBusinessAction) {
            AbstractBusinessAction action = (AbstractBusinessAction) target;
            // scheduleNo chooses the event type, and the schedule history is stamped with the
            // current time.
            UserEvent event = scheduleNo == null ? new UserEvent()
                    : new SchedulerUserEvent(new ScheduleHistory(new Schedule(scheduleNo), new Date()));
            event.getParmeters().putAll(params);
            event.setDocument(doc);
            event.setUserPrincipal(principal());
            if (screenArgs != null) {
                action.setScreenArgXML(screenArgs.getRootElement());
            }
            // The screen arguments are set before init, and init runs before execute; the
            // connection is opened only for execute.
            action.init(event);
            Object result;
            try (Connection conn = ConnectionFactory.getConnection()) {
                result = action.execute(conn);
            }
            // Only a UserEventResponse has a status, text and attributes to print, but the
            // parameters are printed in every case to show what the action left in the event.
            if (result instanceof UserEventResponse) {
                UserEventResponse response = (UserEventResponse) result;
                out.println("status: " + response.getStatusCode());
                out.println("text: " + response.getText());
                out.println("attributes: " + response.getAttributes());
            }
            out.println("parameters: " + event.getParmeters());
            // Printed only when --doc supplied a document.
            if (doc != null) {
                out.println("document: " + event.getDocument().asXML());
            }
            return result;
        }
        if (target instanceof IDownloadContent) {
            IDownloadContent content = (IDownloadContent) target;
            // Parameters reach init before any content is read.
            content.init(params);
            try (OutputStream os = output(out)) {
                // A streaming content writes itself into the stream; any other content returns an
                // InputStream, which is copied and then closed.
                if (content instanceof IStreamingDownloadContent) {
                    ((IStreamingDownloadContent) content).writeContent(os);
                } else {
                    try (InputStream is = content.getInputStream()) {
                        IOUtils.copy(is, os);
                    }
                }
            } finally {
                // cleanup runs whether writing succeeded or failed, and before the content type
                // and disposition are read.
                content.cleanup();
            }
            out.println("content type: " + content.getContentType());
            out.println("disposition: " + content.getContentDisposition());
            return content;
        }
        // A web model gets a ViewEventImpl because its branch below casts to that type to set the
        // document; every other target gets a plain ViewEvent.
        ViewEvent viewEvent = target instanceof AbstractWebModel ? new ViewEventImpl() : new ViewEvent();
        // Each parameter goes into the event and also into a Properties object stored as
        // REQUEST_PROPERTIES among the event's data value objects.
        Properties request = new Properties();
        for (Map.Entry<String, String> p : params.entrySet()) {
            viewEvent.setParameter(p.getKey(), p.getValue());
            request.setProperty(p.getKey(), p.getValue());
        }
        viewEvent.getDataValueObjects().put("REQUEST_PROPERTIES", request);
        viewEvent.setUserPrincipal(principal());
        // This branch comes before the type checks below, so with --search any target with a
        // public addSQL(ViewEvent) is called this way. A target without that method makes
        // getMethod throw NoSuchMethodException.
        if (searchView != null) {
            // the framework's search: the view's rows, narrowed by the search class's extra SQL
            String sql = "select * from " + searchView + " where 1=1 "
                    + target.getClass().getMethod("addSQL", ViewEvent.class).invoke(target, viewEvent);
            // Each row prints as its columns joined by " | ", and a SQL NULL prints as null. The
            // SQL text, not the rows, is what gets returned.
            try (Connection conn = ConnectionFactory.getConnection(); Statement st = conn.createStatement();
                 java.sql.ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.append(c > 1 ? " | " : "").append(rs.getString(c));
                    }
                    out.println(row);
                }
            }
            return sql;
        }
        if (target instanceof AbstractWebModel) {
            AbstractWebModel model = (AbstractWebModel) target;
            // Configuration and document are set before init is called.
            if (screenArgs != null) {
                model.setConfiguration(screenArgs.getRootElement());
            }
            if (doc != null) {
                ((ViewEventImpl) viewEvent).setDocument(doc);
            }
            model.init(viewEvent);
            // Only a DocumentModel has XML to write; any other model writes an empty body, which
            // still ends the console line.
            write(target instanceof DocumentModel ? ((DocumentModel) target).toDocument().asXML() : "", out);
            return model;
        }
        if (target instanceof IStreamUploader) {
            IStreamUploader uploader = (IStreamUploader) target;
            // The uploader needs --in: without it FileInputStream receives null and throws
            // NullPointerException.
            uploader.init(viewEvent);
            out.println("can load: " + uploader.canLoad());
            try (InputStream is = new java.io.FileInputStream(inFile)) {
                uploader.upload(is);
            }
            out.println("bytes: " + uploader.getByteCount());
            out.println("summary: " + uploader.getSummary());
            return uploader;
        }
        // Transformers receive the --doc document, or an empty document with a data root when none
        // was given.
        Document in = doc != null ? doc : DocumentHelper.createDocument(DocumentHelper.createElement("data"));
        if (target instanceof IBinaryTransformer) {
            IBinaryTransformer transformer = (IBinaryTransformer) target;
            // The content type and disposition are printed only after both streams are closed.
            try (InputStream is = transformer.transformBinary(in, params, viewEvent); OutputStream os = output(out)) {
                IOUtils.copy(is, os);
            }
            out.println("content type: " + transformer.getContentType());
            out.println("disposition: " + transformer.getContentDisposition());
            return transformer;
        }
        if (target instanceof IDocumentToStringTransformer) {
            String text = ((IDocumentToStringTransformer) target).transformToString(in, params, viewEvent);
            write(text, out);
            return text;
        }
        if (target instanceof IDocumentTransformer) {
            Document result = ((IDocumentTransformer) target).transform(in, params, viewEvent);
            write(result == null ? "null" : result.asXML(), out);
            return result;
        }
        throw new IllegalArgumentException(target.getClass().getName() + " is not a class the host knows how to call");
    }

    /**
     * getName asks the session context each time it is called, so the principal reports the user
     * current at that moment, not at creation.
     */
    private static Principal principal() {
        return () -> ECSessionContext.getUserId();
    }

    /**
     * The text goes out as UTF-8 to the --out file or the console. The newline always goes to the
     * console, so output written to a file is followed by an empty console line.
     */
    private void write(String text, PrintStream out) throws Exception {
        try (OutputStream os = output(out)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        out.println();
    }

    /** The --out file, or standard output (left open) when none is given. */
    private OutputStream output(final PrintStream console) throws Exception {
        // Each call opens the file anew, which creates or truncates it.
        if (outFile != null) {
            return new FileOutputStream(outFile);
        }
        // Closing this wrapper only flushes it, so the callers' try-with-resources never closes
        // standard output.
        return new java.io.FilterOutputStream(console) {
            @Override
            public void close() {
                console.flush();
            }
        };
    }

    private static String read(String file) throws Exception {
        // Reads the whole file as UTF-8; a missing file throws NoSuchFileException.
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }
}
