package oracle.retail.xenvironment.scheduledtasks;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Runs the schedule: the files named by {@code environment.file.schedule} and {@code environment.file.cust_schedule}
 * (Spring XML of {@link ScheduledTaskProcessor} beans and their triggers), loaded into a child of the application
 * context. A file that does not exist is skipped.
 */
public class ScheduleLoader implements ApplicationContextAware, DisposableBean
{
    private static final Logger _logger = LogManager.getLogger(ScheduleLoader.class);

    @Inject
    private XenvConfig _xenvConfig;

    private ApplicationContext _parent;
    private GenericXmlApplicationContext _schedule;

    @Override
    public void destroy()
    {
        if (_schedule != null)
        {
            _schedule.close();
        }
    }

    /**
     * Loads the schedule files and starts their tasks.
     */
    public void init()
    {
        _schedule = new GenericXmlApplicationContext();
        _schedule.setParent(_parent);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(_schedule);
        for (String file : new String[] {_xenvConfig.getScheduleFile(), _xenvConfig.getCustomScheduleFile()})
        {
            Resource resource = _parent.getResource(file);
            if (resource.exists())
            {
                _logger.info("Loading schedule " + file);
                _schedule.load(resource);
            }
            else
            {
                _logger.info("Schedule " + file + " does not exist.");
            }
        }
        _schedule.refresh();
    }

    @Override
    public void setApplicationContext(ApplicationContext argContext)
    {
        _parent = argContext;
    }
}
