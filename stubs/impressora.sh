#!/usr/bin/env bash
# Stand-in da impressora: um servidor CUPS dos pacotes do Debian com a fila cups-pdf "PDF" como
# impressora padrao. Cada trabalho impresso chega como um arquivo PDF em /var/spool/cups-pdf/saida.
set -e
[ -e /usr/lib/cups/backend/cups-pdf ] || { apt-get update && apt-get install -y cups cups-bsd printer-driver-cups-pdf; }
mkdir -p /var/spool/cups-pdf/saida
sed -i 's|^Out .*|Out /var/spool/cups-pdf/saida|' /etc/cups/cups-pdf.conf
pgrep -x cupsd >/dev/null || { cupsd; sleep 2; }
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
