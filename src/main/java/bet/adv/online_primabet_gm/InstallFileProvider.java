package bet.adv.online_primabet_gm;

import androidx.core.content.FileProvider;

//ставим на мете тэг <provider>
public class InstallFileProvider extends FileProvider
{

}
