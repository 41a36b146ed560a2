#!/bin/sh
# A plain stand-in for the Oracle Forms batch compile script, fb.sh: Oracle Forms is a host program
# that isn't here. It prints the settings it was handed and the connection it would use, and lists
# each .fmb under FORMS_PATH as one it would compile.
if [ ! -d "$ORACLE_HOME" ]; then
	echo "ORACLE_HOME is not an existing directory: $ORACLE_HOME"
	exit 1
fi
echo "ORACLE_HOME=$ORACLE_HOME"
echo "ORACLE_SID=$ORACLE_SID"
echo "ORACLE_INSTANCE=$ORACLE_INSTANCE"
echo "TNS_ADMIN=$TNS_ADMIN"
echo "NLS_LANG=$NLS_LANG"
echo "TERM=$TERM"
echo "ORACLE_TERM=$ORACLE_TERM"
echo "CONN=$CONN"
find "$FORMS_PATH" -name '*.fmb' | while read -r form; do
	echo "Would compile: $form"
done
