/*
 * Fills a compiled JasperReports report with data from an XML file and sends the result to any mix
 * of a PDF file, an HTML file and a printer. Callers set the file names, folder prefix, output
 * switches, copy count and printer through the setters, then call imprime, which reads them all at
 * that moment. The constructor preselects the system default printer. imprime parses the XML,
 * fills the report once and reuses that same filled report for every output. An exception from any
 * step stops the remaining steps and is shown in an error dialog instead of being thrown.
 */
package br.com.softlex.report;

import java.awt.Desktop;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.query.JRXPathQueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

/**
 * Preenche o relatorio compilado (.jasper) com os dados do XML do TRCT, grava em PDF e/ou HTML,
 * abre o que gravou no visualizador e imprime.
 */
public class XmlTRCT {

    private String xmlFileName = "";
    private String reportFileName = "RepTRCT.jasper";
    private String outFileName = "RepTRCT.pdf";
    /**
     * Prefix glued directly in front of the report, output and (by default) XML names, so it needs
     * its own trailing separator, e.g. "/dados/" + "RepTRCT.pdf".
     */
    private String pathFileName = "";
    /**
     * When true the XML name is used exactly as given, while the report and output names still get
     * the prefix.
     */
    private Boolean naoPathFileNameXml = Boolean.FALSE;
    private Boolean saidaPdf = Boolean.TRUE;
    private Boolean saidaHtml = Boolean.FALSE;
    private Boolean saidaImp = Boolean.TRUE;
    private Boolean dialogImp = Boolean.TRUE;
    private Boolean mostraPdf = Boolean.TRUE;
    private Boolean mostraHtml = Boolean.TRUE;
    /**
     * Passed to Copies, which rejects values below 1 with an exception; that surfaces as the error
     * dialog.
     */
    private Integer nCopias = 1;
    private String impressora;

    public XmlTRCT() {
        PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
        // lookupDefaultPrintService returns null when there is no default printer, which leaves an
        // empty printer name.
        impressora = padrao == null ? "" : padrao.getName();
    }

    public void imprime() {
        try {
            String arqXml = (naoPathFileNameXml ? "" : pathFileName) + xmlFileName;
            Map<String, Object> parametros = new HashMap<>();
            // The parsed DOM goes in as the XPath data document parameter, which is where the
            // report's XPath queries read their rows.
            parametros.put(JRXPathQueryExecuterFactory.PARAMETER_XML_DATA_DOCUMENT, JRXmlUtils.parse(new File(arqXml)));
            JasperPrint relatorio = JasperFillManager.fillReport(pathFileName + reportFileName, parametros);
            String arqSaida = pathFileName + outFileName;
            if (saidaPdf) {
                JasperExportManager.exportReportToPdfFile(relatorio, arqSaida);
                if (mostraPdf) {
                    Desktop.getDesktop().open(new File(arqSaida));
                }
            }
            if (saidaHtml) {
                // Swaps a trailing .pdf, in any letter case, for .html: "/d/Saida.PDF" becomes
                // "/d/Saida.html", while "/d/saida.txt" becomes "/d/saida.txt.html".
                String arqHtml = arqSaida.replaceFirst("(?i)\\.pdf$", "") + ".html";
                JasperExportManager.exportReportToHtmlFile(relatorio, arqHtml);
                if (mostraHtml) {
                    Desktop.getDesktop().open(new File(arqHtml));
                }
            }
            if (saidaImp) {
                SimplePrintServiceExporterConfiguration configuracao = new SimplePrintServiceExporterConfiguration();
                // The exporter looks for a print service with this name; if none matches, the
                // export throws and the catch below reports it.
                configuracao.setPrintServiceAttributeSet(new HashPrintServiceAttributeSet(new PrinterName(impressora, null)));
                configuracao.setPrintRequestAttributeSet(new HashPrintRequestAttributeSet(new Copies(nCopias)));
                configuracao.setDisplayPrintDialog(dialogImp);
                JRPrintServiceExporter exportador = new JRPrintServiceExporter();
                exportador.setExporterInput(new SimpleExporterInput(relatorio));
                exportador.setConfiguration(configuracao);
                exportador.exportReport();
            }
        } catch (Exception e) {
            // Files already written before the failure stay on disk; the dialog has no parent
            // window and shows only the exception message.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Erro no relatorio", JOptionPane.ERROR_MESSAGE);
        }
    }

    public String getVersao() {
        return "1.00 de 18-12-2026";
    }

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public void setOutFileName(String outFileName) {
        this.outFileName = outFileName;
    }

    public void setPathFileName(String pathFileName) {
        this.pathFileName = pathFileName;
    }

    public void setNaoPathFileNameXml(Boolean naoPathFileNameXml) {
        this.naoPathFileNameXml = naoPathFileNameXml;
    }

    public void setSaidaPdf(Boolean saidaPdf) {
        this.saidaPdf = saidaPdf;
    }

    public void setSaidaHtml(Boolean saidaHtml) {
        this.saidaHtml = saidaHtml;
    }

    public void setSaidaImp(Boolean saidaImp) {
        this.saidaImp = saidaImp;
    }

    public void setDialogImp(Boolean dialogImp) {
        this.dialogImp = dialogImp;
    }

    public void setMostraPdf(Boolean mostraPdf) {
        this.mostraPdf = mostraPdf;
    }

    public void setMostraHtml(Boolean mostraHtml) {
        this.mostraHtml = mostraHtml;
    }

    public Integer getNCopias() {
        return nCopias;
    }

    public void setNCopias(Integer nCopias) {
        this.nCopias = nCopias;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }
}
