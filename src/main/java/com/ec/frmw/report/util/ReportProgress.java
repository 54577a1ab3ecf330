/*
 * Publishes a report's progress to the HTTP session as a string under the "progress" attribute, so
 * that another request on the same session can read it through getProgress. Each instance counts
 * steps toward a maximum and writes "current/max:text". It writes "FIN:text" when the report is
 * finished.
 */
package com.ec.frmw.report.util;

import com.ec.eccore.controller.event.ViewEvent;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ReportProgress
{
    private static final Logger log = Logger.getLogger(ReportProgress.class);

    HttpSession session = null;
    int         curProgress = 0;
    int         maxProgress = 0;

    public ReportProgress(ViewEvent viewEvent, int maxProgress)
    {
        this.session = viewEvent.getSession();
        this.maxProgress = maxProgress;
    }

    public ReportProgress(HttpSession session)
    {
        this.session = session;
        maxProgress = 1;
        setProgress(session, "0/1:Loading");
    }

    public void setMaxProgress(int count)
    {
        this.maxProgress = count;
    }

    public void updateProgress(
        String text)
    {
        if (maxProgress > 0)
        {
            // Each call advances one step and stops at maxProgress: with a maximum of 3, the third
            // call and every later call write "3/3:text".
            curProgress++;
            if (curProgress > maxProgress)
            {
                curProgress = maxProgress;
            }
            text = curProgress + "/" + maxProgress + ":" + text;
        }
        else
        {
            // A maximum of zero or less writes a fixed "0/1:" prefix and leaves the counter
            // unchanged.
            text = "0/1:" + text;
        }
        setProgress(session, text);
    }

    public void setFinished(String text)
    {
        if (text == null)
        {
            text = "";
        }
        setProgress(session, "FIN:" + text);
    }

    public static String getProgress(
        HttpSession session)
    {
        String value = (String) session.getAttribute("progress");
        if (value == null)
        {
            return "0/1:Unknown status";
        }
        return value;
    }

    public static void setProgress(
        HttpSession session,
        String text)
    {
        session.setAttribute("progress", text);
        log.debug("Set progress=" + text);
    }

}
