@echo off
rem Starts EdfiEnabler from the build output beside this script, handing TSNM_SM_HOME on to it.
java -DTSNM_SM_HOME="%TSNM_SM_HOME%" -cp "%~dp0target\classes" com.syrerio.itsanm.edfi.EdfiEnabler %*
exit /b %ERRORLEVEL%
