#!/usr/bin/env bash
# Stand-in do visualizador do desktop: registrado como o aplicativo padrao de PDF e HTML (o HTML do
# JasperReports e' visto como XHTML), so' anota em /tmp/visualizador.txt cada arquivo que lhe mandam
# abrir. Num desktop real, o visualizador de PDF e o navegador do usuario tomam o seu lugar.
# "bash stubs/visualizador.sh --registra" faz o registro.
if [ "$1" = --registra ]; then
  mkdir -p ~/.local/share/applications
  printf '[Desktop Entry]\nType=Application\nName=Visualizador\nExec=%s %%f\nMimeType=application/pdf;text/html;application/xhtml+xml;\n' "$(realpath "$0")" > ~/.local/share/applications/visualizador.desktop
  for tipo in application/pdf text/html application/xhtml+xml; do gio mime $tipo visualizador.desktop; done
else
  echo "$1" >> /tmp/visualizador.txt
fi
