// Stand-in for the EC message handling module's message distribution bean: finds recipients in MESSAGE_DISTRIBUTION / MESSAGE_DISTR_PARAM and "sends" a message by writing it, with its attachments, into a numbered folder of the outbox (setting outbox.dir).
package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.util.Settings;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.naming.NamingException;

public class MessageDistributionBean implements MessageDistribution {

    private static final Object OUTBOX_LOCK = new Object();

    /**
     * A distribution matches when, for every given name/value pair, it has a MESSAGE_DISTR_PARAM row with that
     * parameter_name and that parameter_value (a null value matches a null column). Its recipient is
     * "Distribution &lt;no&gt;: &lt;description&gt;"; its subject, when set, becomes the message subject.
     */
    @Override
    public void addDistributionList(Message message, Map<String, String> distributionParameters) throws DistributionListException {
        if (distributionParameters == null || distributionParameters.isEmpty()) {
            throw new DistributionListException("No distribution parameters given.");
        }
        int added = 0;
        try (Connection conn = ConnectionFactory.getConnection()) {
            Map<Long, List<String[]>> paramsByDistribution = new TreeMap<Long, List<String[]>>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "select message_distribution_no, parameter_name, parameter_value from message_distr_param");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<String[]> params = paramsByDistribution.get(rs.getLong(1));
                    if (params == null) {
                        params = new ArrayList<String[]>();
                        paramsByDistribution.put(rs.getLong(1), params);
                    }
                    params.add(new String[] { rs.getString(2), rs.getString(3) });
                }
            }
            for (Map.Entry<Long, List<String[]>> distribution : paramsByDistribution.entrySet()) {
                if (matches(distribution.getValue(), distributionParameters)) {
                    addRecipient(message, distribution.getKey(), conn);
                    added++;
                }
            }
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot read the message distributions. " + e.getMessage(), e);
        }
        if (added == 0) {
            throw new DistributionListException("No message distribution matches " + distributionParameters);
        }
    }

    private static boolean matches(List<String[]> rows, Map<String, String> wanted) {
        for (Map.Entry<String, String> pair : wanted.entrySet()) {
            boolean found = false;
            for (String[] row : rows) {
                if (Objects.equals(row[0], pair.getKey()) && Objects.equals(row[1], pair.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static void addRecipient(Message message, long distributionNo, Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select description, subject from message_distribution where message_distribution_no = ?")) {
            ps.setLong(1, distributionNo);
            try (ResultSet rs = ps.executeQuery()) {
                String description = null;
                if (rs.next()) {
                    description = rs.getString(1);
                    String subject = rs.getString(2);
                    if (subject != null && !subject.trim().isEmpty()) {
                        message.getHeader().setSubject(subject);
                    }
                }
                message.getHeader().addRecipient("Distribution " + distributionNo + (description == null ? "" : ": " + description));
            }
        }
    }

    /**
     * Writes message.txt (subject, period, recipients, attachment names) and each attachment into the folder
     * &lt;outbox.dir&gt;/&lt;n&gt;, n being one more than the highest numbered folder there, and returns n.
     */
    @Override
    public int sendMessage(Message message) throws MalformedMessageException {
        if (message == null || message.getHeader().getRecipients().isEmpty()) {
            throw new MalformedMessageException("The message has no recipients.");
        }
        String outbox = Settings.get("outbox.dir");
        if (outbox == null) {
            throw new EJBException("Setting outbox.dir is not set.");
        }
        try {
            File folder;
            int messageNo;
            synchronized (OUTBOX_LOCK) {
                File outboxDir = new File(outbox);
                if (!outboxDir.isDirectory() && !outboxDir.mkdirs()) {
                    throw new IOException("Cannot create outbox " + outboxDir);
                }
                messageNo = highestNumber(outboxDir) + 1;
                folder = new File(outboxDir, Integer.toString(messageNo));
                while (!folder.mkdir()) {
                    messageNo++;
                    folder = new File(outboxDir, Integer.toString(messageNo));
                }
            }
            writeMessage(message, folder);
            return messageNo;
        } catch (IOException e) {
            throw new EJBException("Cannot write the message to the outbox. " + e.getMessage(), e);
        }
    }

    private static int highestNumber(File outboxDir) {
        int highest = 0;
        String[] names = outboxDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("[0-9]{1,9}") && new File(outboxDir, name).isDirectory()) {
                    highest = Math.max(highest, Integer.parseInt(name));
                }
            }
        }
        return highest;
    }

    private static void writeMessage(Message message, File folder) throws IOException {
        MessageHeader header = message.getHeader();
        Set<String> used = new HashSet<String>();
        used.add("message.txt");
        StringBuilder text = new StringBuilder();
        text.append("Subject: ").append(header.getSubject() == null ? "" : header.getSubject()).append('\n');
        text.append("Period: ").append(header.getPeriodFromDate() == null ? "" : DateHelper.toIsoDate(header.getPeriodFromDate())).append('\n');
        for (String recipient : header.getRecipients()) {
            text.append("To: ").append(recipient).append('\n');
        }
        for (MessageAttachment attachment : message.getAttachments()) {
            String fileName = uniqueName(safeName(attachment.getName()), used);
            text.append("Attachment: ").append(fileName).append('\n');
            try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                InputStream in = attachment.getContent();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "message.txt")), StandardCharsets.UTF_8)) {
            out.write(text.toString());
        }
    }

    private static String safeName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "attachment";
        }
        String safe = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return safe.matches("\\.*") ? safe.replace('.', '_') : safe;
    }

    private static String uniqueName(String name, Set<String> used) {
        String unique = name;
        for (int i = 2; used.contains(unique.toLowerCase()); i++) {
            unique = i + "_" + name;
        }
        used.add(unique.toLowerCase());
        return unique;
    }
}
