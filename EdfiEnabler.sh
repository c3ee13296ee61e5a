#!/bin/sh
# Starts EdfiEnabler from the build output beside this script, handing TSNM_SM_HOME on to it.
exec java -DTSNM_SM_HOME="$TSNM_SM_HOME" -cp "$(dirname "$0")/target/classes" com.syrerio.itsanm.edfi.EdfiEnabler "$@"
